package com.pelvivio.look_cam.ui.media.preview

/** How a preview page shows its item: images zoom, videos and audio open in a player. */
enum class PreviewMediaKind { Image, Video, Audio }
