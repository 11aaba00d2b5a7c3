/*
 * Keeps a TFR area's sub-area geometry as a Base64 string and parses it into FlyfrbPolygonItem
 * objects on first request. getFlyfrbPolygonItems decodes polygon_shape, runs convertItems and
 * caches the result in a list that is not persisted.
 */
package dji.midware.data.forbid.model;

import android.util.Base64;

import dji.gs.models.DjiLatLng;
import dji.midware.data.forbid.util.NFZLogUtil;
import dji.midware.util.ByteUtil;
import dji.thirdparty.afinal.annotation.sqlite.Table;
import dji.thirdparty.afinal.annotation.sqlite.Transient;

import java.util.ArrayList;
import java.util.List;

@Table(name = "polygon_tfr_area")
public class PolygonTfrArea extends FlyForbidElement {
    public String polygon_shape = "";//base64
    /**
     * Stays empty until the first getFlyfrbPolygonItems call fills it; if parsing yields nothing,
     * every later call decodes again.
     */
    @Transient
    private List<FlyfrbPolygonItem> mFlyfrbPolygonItems = new ArrayList<>();//转换后的FlyfrbPolygonItem
    public int search_radius;

    /**
     * Byte 0 is the sub-area count; each sub-area then takes an 11-byte header (shape 1, length 2,
     * id 1, height 2, radius 4, point count 1) plus 8 bytes per point, so three points use 35
     * bytes.
     */
    private void convertItems(byte[] data) {
        if (data != null && data.length != 0) {
            int index = 0;
            byte area_num = data[0];
            index++;
            // Stops at the stated count or when index reaches the data end, whichever comes first.
            for (int i = 0; i != area_num && index < data.length; i++) {
                FlyfrbPolygonItem item = new FlyfrbPolygonItem();

                item.type = FlyfrbPolygonItem.SubAreaShape.find(data[index]);
                index++;

                item.length = ByteUtil.getShort(data, index);
                index += 2;

                item.sub_area_id = data[index];
                index++;

                item.height = ByteUtil.getShort(data, index);
                index += 2;

                item.radius = ByteUtil.getInt(data, index);
                index += 4;

                item.point_num = data[index];
                index++;

                // each point: 4-byte longitude followed by 4-byte latitude, in micro-degrees
                for (int j = 0; j != item.point_num; j++) {
                    item.mConvertedPoints.add(new DjiLatLng(ByteUtil.getInt(data, index + 4) / 1000000.0d, ByteUtil.getInt(data, index) / 1000000.0d));
                    index += 8;
                }
                mFlyfrbPolygonItems.add(item);
            }
        }
    }

    @Override
    public List<FlyfrbPolygonItem> getFlyfrbPolygonItems() {
        if (mFlyfrbPolygonItems == null || mFlyfrbPolygonItems.size() == 0)
        {
            try {
                convertItems(Base64.decode(polygon_shape, Base64.NO_WRAP));
            } catch (Exception e) {
                // Sub-areas added before a failure stay in the list, and once it is non-empty
                // later calls return it without decoding again.
                NFZLogUtil.savedLOGE("nfz convert polygon item error, area_id: " + area_id);
            }
        }
        return mFlyfrbPolygonItems;
    }

    @Override
    public int getSearchRadius() {
        // Falls back to the inherited radius when search_radius is 0: values 0 and 500 give 500.
        return search_radius != 0 ? search_radius : radius;
    }

    @Override
    public void handleNullField() {
        super.handleNullField();
        if (polygon_shape == null) {
            polygon_shape = "";
        }
    }
}
