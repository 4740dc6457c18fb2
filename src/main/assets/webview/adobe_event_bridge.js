/* Injected when a page has loaded: forwards touch events to the native overlay
   interface as jsEvent(type, scrollY, scrollYFull, scrollX, scrollXFull, isConsumed).
   The scroll values belong to the nearest scrollable element under the touch
   (see adobedps_walk_dom_elements.js), or are 0 when there is none. */
(function () {
    if (window.__adobedpsEventBridge) {
        return;
    }
    window.__adobedpsEventBridge = true;
    var isApi15 = VALUE_FROM_JAVA__IS_API_15;

    function forward(e) {
        var n = window._adobedps_native_overlay;
        if (!n) {
            return;
        }
        var find = window.adobedps_findScrollableElement;
        var s = find ? find(e.target) : null;
        var sy = 0, syFull = 0, sx = 0, sxFull = 0;
        if (s) {
            sy = Math.round(s.scrollTop);
            syFull = Math.max(0, s.scrollHeight - s.clientHeight);
            sx = Math.round(s.scrollLeft);
            sxFull = Math.max(0, s.scrollWidth - s.clientWidth);
        }
        var consumed = !!e.defaultPrevented || (e.type === 'touchmove' && s !== null);
        if (isApi15 && e.type === 'touchmove' && !consumed) {
            consumed = !!n.api15CanScroll(document.documentElement.scrollHeight,
                Math.round(window.pageXOffset), Math.round(window.pageYOffset), window.orientation || 0);
        }
        n.jsEvent(e.type, sy, syFull, sx, sxFull, consumed);
    }

    var types = ['touchstart', 'touchmove', 'touchend', 'touchcancel'];
    for (var i = 0; i < types.length; i++) {
        window.addEventListener(types[i], forward, false);
    }
})();
