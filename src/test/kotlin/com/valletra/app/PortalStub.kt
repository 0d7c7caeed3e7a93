package com.valletra.app

/**
 * Starts the portal stand-in (stubs/portal_api.py) once on a free port of this machine and points
 * the app at it through the valletra.baseUrl setting that AppContainer reads.
 */
object PortalStub {
    private val baseUrl: String by lazy {
        val process = ProcessBuilder("python3", "stubs/portal_api.py", "0").redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        process.inputStream.bufferedReader().readLine().substringAfter(" on ")
    }

    fun use() {
        System.setProperty("valletra.baseUrl", baseUrl)
    }
}
