package app.camera.menu

/**
 * The MStar case's hold on the protocol that keeps its live preview going. The heartbeat itself is
 * MsCase.keepAlive, which AppService sends every 5 seconds.
 */
class PreviewKeepLive(private val protocol: CameraProtocol)
