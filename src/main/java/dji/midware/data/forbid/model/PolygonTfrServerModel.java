/*
 * Server TFR response: generateRemoteData copies its uuid and Base64 payload, plus the caller's
 * request coordinates, into a new PolygonTfrRemoteData; tfrs_info is not copied.
 */
package dji.midware.data.forbid.model;

import java.util.List;

/**
 * PolygonTfr服务器返回的数据
 */

public class PolygonTfrServerModel {
    public String uuid;              // 服务器返回的uuid
    public String tfrs_data;         // base64数据
    public List<PolygonTfrArea> tfrs_info;        // 解析后的tfr区域

    public PolygonTfrRemoteData generateRemoteData(double lat, double lng) {
        PolygonTfrRemoteData data = new PolygonTfrRemoteData();
        data.lat = lat;
        data.lng = lng;
        data.uuid = uuid;
        data.tfrs_data = tfrs_data;
        return data;
    }
}
