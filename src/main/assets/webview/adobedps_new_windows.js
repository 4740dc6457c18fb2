/* Replaces window.open so that a page asking for a new window hands the absolute
   URL to the native overlay interface (openInNewWindow) instead. */
(function () {
    var n = window._adobedps_native_overlay;
    if (!n || window.__adobedpsNewWindows) {
        return;
    }
    window.__adobedpsNewWindows = true;
    window.open = function (url) {
        if (url) {
            var a = document.createElement('a');
            a.href = String(url);
            n.openInNewWindow(a.href);
        }
        return null;
    };
})();
