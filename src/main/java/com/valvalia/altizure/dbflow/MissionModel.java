/*
 * Table row for a saved mission, holding an autoincrement id, a date string and a byte snapshot
 * stored as a blob. Its rectangular-region rows are loaded on demand by matching their foreign key
 * to this id.
 */
package com.valvalia.altizure.dbflow;

import com.raizlabs.android.dbflow.annotation.Column;
import com.raizlabs.android.dbflow.annotation.PrimaryKey;
import com.raizlabs.android.dbflow.annotation.Table;
import com.raizlabs.android.dbflow.data.Blob;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.structure.BaseModel;

import java.io.IOException;
import java.util.List;

@Table(database = MissionDatabase.class, name = MissionModel.NAME)
public class MissionModel extends BaseModel {
    public static final String NAME = "mission";

    /**
     * Stays 0 until save() assigns the generated key.
     */
    @PrimaryKey(autoincrement = true) long id;
    @Column String date;
    /**
     * The length is set to Integer.MAX_VALUE so the column does not limit the size of the stored
     * bytes.
     */
    @Column(length = Integer.MAX_VALUE) Blob snapshot;
    List<RectRegionMissionModel> rectRegionMissions;

    public long getId() {
        return id;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public byte[] getSnapshot() throws IOException {
        // Returns null when no blob was ever set.
        return snapshot == null ? null : snapshot.getBlob();
    }

    public void setSnapshot(byte[] snapshot) {
        this.snapshot = new Blob(snapshot);
    }

    public List<RectRegionMissionModel> getRectRegionMissions() {
        // A cached list is reused only while it is non-empty. A null or empty result is queried
        // again on every call, so children saved later are picked up, but once the list is
        // non-empty, rows inserted afterwards are not seen through this object.
        if (rectRegionMissions == null || rectRegionMissions.isEmpty()) {
            rectRegionMissions = SQLite.select().from(RectRegionMissionModel.class)
                    .where(RectRegionMissionModel_Table.missionForeignKeyContainer_id.eq(id)).queryList();
        }
        return rectRegionMissions;
    }
}
