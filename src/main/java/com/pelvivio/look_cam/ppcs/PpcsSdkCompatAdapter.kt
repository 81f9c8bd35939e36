package com.pelvivio.look_cam.ppcs

/** Hands the SDK calls to [sdk] and access checks to [accessChecker], which works through the session manager. */
class PpcsSdkCompatAdapter(
    private val sdk: PpcsSdkImpl,
    private val accessChecker: PpcsAccessChecker,
) : PpcsBootstrapSdk {
    override fun ensureInitialized(): Boolean = sdk.ensureInitialized()

    override fun lanSearch(timeoutMs: Int): List<String> = sdk.lanSearch(timeoutMs)

    override suspend fun checkAccess(virtualDeviceId: String, password: String): PpcsAccessResult =
        accessChecker.checkAccess(virtualDeviceId, password)
}
