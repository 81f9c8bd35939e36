package com.pelvivio.look_cam.repository.device

/**
 * 设备登录密码输入规则。
 */
object DeviceAccessPasswordPolicy {
    const val MIN_LENGTH = 6

    fun normalize(value: String): String = value.trim()

    /**
     * 判断密码输入是否可提交。
     *
     * @param value 用户输入的设备登录密码，前后空白不计入有效密码。
     * @return 长度不少于 MIN_LENGTH 时返回 true。
     */
    fun isValidInput(value: String): Boolean {
        // Example: "  12345 " trims to five characters and is rejected.
        return normalize(value).length >= MIN_LENGTH
    }
}
