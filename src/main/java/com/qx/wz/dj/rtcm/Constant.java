/*
 * Defines the integer codes used as message types and status values, the interface version string,
 * and a lookup from action codes to readable names. The codes 0 to 15 are the what values the
 * manager dispatches on and removes pending messages by, so each must stay unique. The map only
 * covers 0 to 11, so looking up 12 to 15, -1, 1101 or 1200 returns null.
 */
package com.qx.wz.dj.rtcm;

import java.util.HashMap;
import java.util.Map;

public class Constant {

    /**
     * 当前接口版本号
     */
    public static final String VERSION = "1.1.3";

    /*
     * 发送UPDATEDSK
     */
    public static final int IDLE = 0;
    /*
     * 发送UPDATEDSK成功
     * 可以请求截停信息
     */
    public static final int INITED = 1;
    /*
     * 请求截停信息成功
     * 可以发送查询，关闭；
     */
    public static final int REQUESTUPDATESED = 2;
    /*
     * 移除监听成功
     */
    public static final int REMOVEUPDATESED = 3;

    public static final int CLOSE = 4;
    /*
     * 发送GGA成功
     */
    public static final int SENDGGA = 5;
    /*
     * 激活成功,
     * 则后续步骤和无账号一样
     */
    public static final int ACTIVEACCOUNT = 6;
    /*
     * 监听状态改变  
     * 激活状态改变  
     * 用户密钥数据改变  
     * 截停状态改变 
     */
    public static final int ONSTATUSCHANGED = 7;
    /**
     * ONDATACHANGED and ONACTIVESTATUSCHANGED follow straight after ONSTATUSCHANGED, so the
     * comment block above is the only description these event codes have.
     */
    public static final int ONDATACHANGED = 8;
    public static final int ONACTIVESTATUSCHANGED = 9;
    public static final int SETCOORD = 10;//设置坐标系
    public static final int DEBUG = 11;
    public static final int RESETDSK = 12;//重新设置dsk
    public static final int QUERYPLAN = 13;//查询套餐
    public static final int RTCMRESUME = 14;//冷启动
    public static final int ONQUERYPLANCHANGED = 15;

    public static final boolean ISDEBUG = false;

    /*
     * 加载so失败
     */
    public static final int LOADSOFAIL = -1;

    /**
     * These status values sit in the thousands, outside the 0 to 15 action range, so they cannot
     * clash with message codes.
     */
    public static final int QXWZ_STATUS_NTRIP_CONNECTED = 1101;

    public static final int QXWZ_STATUS_GET_COORD_SYS_SUCCESS = 1200;

    /**
     * Keys are the action codes written again as literals, so changing a code's value above needs
     * the matching key changed here too.
     */
    public static final Map<Integer, String> sActionMap = new HashMap<>();

    static {
        sActionMap.put(0, "IDLE");
        sActionMap.put(1, "INITED");
        sActionMap.put(2, "REQUESTUPDATESED");
        sActionMap.put(3, "REMOVEUPDATESED");
        sActionMap.put(4, "CLOSE");
        sActionMap.put(5, "SENDGGA");
        sActionMap.put(6, "ACTIVEACCOUNT");
        sActionMap.put(7, "ONSTATUSCHANGED");
        sActionMap.put(8, "ONDATACHANGED");
        sActionMap.put(9, "ONACTIVESTATUSCHANGED");
        sActionMap.put(10, "SETCOORD");
        sActionMap.put(11, "DEBUG");
    }

}
