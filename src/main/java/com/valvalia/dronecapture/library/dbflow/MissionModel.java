/*
 * Holds one stored mission: its database-assigned id, a date string, snapshot bytes in a Blob, and
 * a lazily loaded list of its region rows.
 */
package com.valvalia.dronecapture.library.dbflow;

import com.raizlabs.android.dbflow.data.Blob;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.structure.BaseModel;

import java.io.IOException;
import java.util.List;

// DBFlow Mission
public class MissionModel extends BaseModel {
    public static final String NAME = "mission";

    long id;

    public long getId() {
        return id;
    }

    String date;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    Blob snapshot;

    public byte[] getSnapshot() throws IOException {
        return snapshot == null ? null : snapshot.getBlob();
    }

    /**
     * The bytes are always wrapped in a new Blob, even when null, so the field is non-null after
     * any call.
     */
    public void setSnapshot(byte[] cover) {
        this.snapshot = new Blob(cover);
    }

    List<RectRegionMissionModel> rectRegionMissions;

    public List<RectRegionMissionModel> getRectRegionMissions() {
        // The child query runs again whenever the cached list is null or empty, matching rows
        // whose foreign key equals this id.
        if (rectRegionMissions == null || rectRegionMissions.isEmpty()) {
            rectRegionMissions = SQLite.select().from(RectRegionMissionModel.class).where(RectRegionMissionModel_Table.missionForeignKeyContainer_id.eq(id)).queryList();
        }
        return rectRegionMissions;
    }
}
