package com.dornemex.jdy.sdk.signmap.listener

import com.dornemex.jdy.sdk.signmap.location.KDLocation

/**
 * 签到事件监听器
 */
interface KSignListener {
    /**
     * 签到
     * @param location 签到位置
     */
    fun onSignIn(location: KDLocation?)

    /**
     * 关闭
     */
    fun onClose()

}
