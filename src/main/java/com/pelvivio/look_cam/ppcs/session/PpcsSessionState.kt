package com.pelvivio.look_cam.ppcs.session

/**
 * Where a device's session stands. The last five are failures: the device is unreachable, refused the password,
 * has an id no route reaches, denied this app, or has too many users connected.
 */
enum class PpcsSessionState {
    Idle,
    Connecting,
    Connected,
    LoggedIn,
    Reconnecting,
    Offline,
    PasswordError,
    InvalidId,
    Denied,
    ConnectOver,
}

/** How the logged-in session reaches the camera: on the local network, over the camera's own access point, peer to peer, or through a relay. */
enum class PpcsWorkMode {
    Unknown,
    Lan,
    Ap,
    P2p,
    Relay,
}

/** Why a caller holds a session; status checks are handled apart from the business purposes. */
enum class PpcsSessionPurpose {
    AccessCheck,
    StatusCheck,
    Preview,
    Config,
    DeviceFile,
}
