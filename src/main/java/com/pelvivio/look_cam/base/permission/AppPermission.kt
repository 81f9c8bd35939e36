package com.pelvivio.look_cam.base.permission

/**
 * App-level permission names, independent of the permission library; each entry maps to exactly
 * one library permission.
 */
enum class AppPermission {
    /**
     * 相机权限
     */
    Camera,

    /**
     * 录音权限
     */
    RecordAudio,

    /**
     * 读取外部存储权限
     */
    ReadExternalStorage,

    /**
     * 写入外部存储权限
     */
    WriteExternalStorage,

    /**
     * 发送通知权限
     */
    PostNotifications,

    /**
     * 获取精准定位权限
     */
    AccessFineLocation,

    /**
     * 获取大概定位权限
     */
    AccessCoarseLocation,

    /**
     * BLE 扫描权限
     */
    BluetoothScan,

    /**
     * BLE 连接权限
     */
    BluetoothConnect,

    /**
     * NEARBY_WIFI_DEVICES 权限
     */
    NearbyWifiDevices,
}
