package com.zallavan.detect

private class AppRootSignOut(
    private val container: AppContainer,
) {
    /**
     * Suspending invoke that forwards directly to the container's sign-out and returns whatever it
     * returns.
     */
    suspend operator fun invoke() = container.signOut()
}
