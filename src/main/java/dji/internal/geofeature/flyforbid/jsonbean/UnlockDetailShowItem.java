/*
 * Builds display records for no-fly-zone unlock entries from two source types: unlock list items
 * and flight-controller license records. Each static converter walks its input list, creates a
 * fresh instance per element and fills it through the matching extractData overload, which returns
 * that same instance. License records get their status text from the disable flag and their dates
 * from second-count strings.
 */
package dji.internal.geofeature.flyforbid.jsonbean;

import android.content.Context;

import com.dji.api.R;

import dji.internal.geofeature.flyforbid.flyunlimit.jsonbean.UnlockListItem;
import dji.midware.data.forbid.model.FlyfrbLicenseInfo;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class UnlockDetailShowItem
  implements Serializable
{
  public static final long serialVersionUID = 8502706830090866657L;
  public String begin_at = "";
  public String end_at = "";
  public String flycsn = "";
  public int id;
  public String location = "";
  public String os = "";
  public String places = "";
  public String status = "";
  public int unlock_type;
  
  public static List<UnlockDetailShowItem> convertFromFlyfrbLicenseInfo(List<FlyfrbLicenseInfo> list)
  {
    // Output keeps input order; an empty input list yields an empty result.
    List<UnlockDetailShowItem> items = new ArrayList<>();
    Iterator<FlyfrbLicenseInfo> iterator = list.iterator();
    while (iterator.hasNext()) {
      items.add(new UnlockDetailShowItem().extractData(iterator.next()));
    }
    return items;
  }
  
  public static List<UnlockDetailShowItem> convertFromUnlockListItem(List<UnlockListItem> list)
  {
    List<UnlockDetailShowItem> items = new ArrayList<>();
    Iterator<UnlockListItem> iterator = list.iterator();
    while (iterator.hasNext()) {
      items.add(new UnlockDetailShowItem().extractData(iterator.next()));
    }
    return items;
  }
  
  public static String getUnlockTypeStr(Context context, int type)
  {
    // Any value other than 1 falls through to the geo label, including the 0 that list-item
    // records always carry.
    if (type == 1) {
      return context.getString(R.string.v2_nfz_unlock_white_list_type);
    }
    return context.getString(R.string.v2_nfz_unlock_geo_type);
  }
  
  // Converts a Unix time in seconds to a date string
  public static String timestampToDate(String seconds)
  {
    // Non-numeric text throws NumberFormatException; "1000" becomes 1000000 ms, formatted in the
    // default time zone by Date.toString.
    long value = Long.parseLong(seconds);
    Timestamp timestamp = new Timestamp(value * 1000L);
    return new Date(timestamp.getTime()).toString();
  }
  
  public UnlockDetailShowItem extractData(UnlockListItem item)
  {
    this.id = item.id;
    this.places = item.places;
    this.location = item.location;
    this.status = item.status;
    this.begin_at = item.begin_at;
    this.end_at = item.end_at;
    this.unlock_type = 0;
    this.os = item.os;
    this.flycsn = item.flycsn;
    return this;
  }
  
  public UnlockDetailShowItem extractData(FlyfrbLicenseInfo info)
  {
    // id and os are not set here, so a fresh instance keeps 0 and an empty string.
    this.places = info.description;
    // For example, latitude 22.5 and longitude 113.9 give "22.5, 113.9".
    this.location = (info.latitude + ", " + info.longitude);
    if (info.disable) {
      this.status = "Expired";
    } else {
      this.status = "Valid";
    }
    this.begin_at = timestampToDate(info.start_at);
    this.end_at = timestampToDate(info.end_at);
    this.unlock_type = info.type;
    this.flycsn = info.fc_sn;
    return this;
  }
}
