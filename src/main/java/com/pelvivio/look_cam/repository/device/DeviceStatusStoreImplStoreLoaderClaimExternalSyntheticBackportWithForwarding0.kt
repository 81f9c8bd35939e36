package com.pelvivio.look_cam.repository.device
