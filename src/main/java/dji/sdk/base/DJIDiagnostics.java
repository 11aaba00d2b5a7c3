/*
 * Value object for one diagnostic entry: an int code, a reason text, a suggested solution and the
 * index of the component it concerns. Instances are compared by value over all four fields, so
 * they can be used in sets or as map keys, and lists of them are delivered through the nested
 * callback interface.
 */
package dji.sdk.base;

import java.util.List;

public class DJIDiagnostics {
    private int code;
    private String reason;
    private String solution;
    private int componentIndex;

    public DJIDiagnostics() {
    }

    /**
     * Delegates with componentIndex 0, so entries built this way equal only entries whose
     * componentIndex is also 0.
     */
    public DJIDiagnostics(int code, String reason, String solution) {
        this(code, reason, solution, 0);
    }

    public DJIDiagnostics(int code, String reason, String solution, int componentIndex) {
        this.code = code;
        this.reason = reason;
        this.solution = solution;
        this.componentIndex = componentIndex;
    }

    /**
     * Package-private setters let same-package code change an entry in place; changing a field
     * changes hashCode, so do not mutate an entry while it sits in a hash-based collection.
     */
    void setCode(int code) {
        this.code = code;
    }

    void setReason(String reason) {
        this.reason = reason;
    }

    void setSolution(String solution) {
        this.solution = solution;
    }

    @Override
    public boolean equals(Object other) {
        // Two entries are equal when code and componentIndex match and reason and solution are
        // both null or equal strings.
        return other instanceof DJIDiagnostics ? ((DJIDiagnostics)other).code == this.code && (this.reason == null ? ((DJIDiagnostics)other).getReason() == null : this.reason.equals(((DJIDiagnostics)other).getReason())) && (this.solution == null ? ((DJIDiagnostics)other).getSolution() == null : this.solution.equals(((DJIDiagnostics)other).getSolution())) && this.componentIndex == ((DJIDiagnostics)other).getComponentIndex() : false;
    }

    public int getCode() {
        return this.code;
    }

    public int getComponentIndex() {
        return this.componentIndex;
    }

    public String getReason() {
        return this.reason;
    }

    public String getSolution() {
        return this.solution;
    }

    @Override
    public int hashCode() {
        // Folds the four fields in with factor 31, null strings counting as 0; for code 1,
        // componentIndex 2 and both strings null: 31*(31*1+2)=1023, then 31*(1023+0)=31713, plus 0
        // gives 31713.
        int result = 31 * (31 * this.code + this.componentIndex);
        int fieldHash;
        if(this.reason != null) {
            fieldHash = this.reason.hashCode();
        } else {
            fieldHash = 0;
        }

        result = 31 * (result + fieldHash);
        if(this.solution != null) {
            fieldHash = this.solution.hashCode();
        } else {
            fieldHash = 0;
        }

        return result + fieldHash;
    }

    public interface DiagnosticsInformationCallback {
        void onUpdate(List<DJIDiagnostics> diagnostics);
    }
}
