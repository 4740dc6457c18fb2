/* Injected when a page starts loading: reports touchstart to the native overlay
   interface until the full event bridge (adobe_event_bridge.js) takes over. */
(function () {
    if (window.__adobedpsEarlyBridge) {
        return;
    }
    window.__adobedpsEarlyBridge = true;
    window.addEventListener('touchstart', function (e) {
        var n = window._adobedps_native_overlay;
        if (n && !window.__adobedpsEventBridge) {
            n.jsEvent('touchstart', 0, 0, 0, 0, !!e.defaultPrevented);
        }
    }, false);
})();
