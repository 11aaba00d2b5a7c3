/*
 * Stored copy of one server TFR response, keyed by the lat/lng it was requested for, with the
 * returned uuid and Base64 payload.
 */
package dji.midware.data.forbid.model;

import dji.thirdparty.afinal.annotation.sqlite.Table;

@Table(name="polygon_tfr_remote_data")
public class PolygonTfrRemoteData {
    public int id;              // db id
    public double lat;       // 本次请求的lat
    public double lng;       // 本次请求的lng
    public String uuid = "";       // 服务器返回的uuid
    public String tfrs_data = "";  // base64数据
}
