package com.norrotia.imagepicker;

import java.util.ArrayList;

/**
 * 批量选择图片监听
 */
public interface PhotoSelectListener {

    /**
     * 批量选择图片成功
     *
     * @param photos
     */
    void onLoadSelectComplete(ArrayList<String> photos);

    /**
     * 批量选择图片失败
     */
    void onLoadError();

}
