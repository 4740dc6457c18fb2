/* Walks up the DOM from an element and returns the first element whose content
   can scroll (overflow auto or scroll, and larger than its box), or null. */
(function () {
    function canScroll(el) {
        var style = window.getComputedStyle(el);
        if (!style) {
            return false;
        }
        var oy = style.overflowY, ox = style.overflowX;
        var y = (oy === 'auto' || oy === 'scroll') && el.scrollHeight > el.clientHeight;
        var x = (ox === 'auto' || ox === 'scroll') && el.scrollWidth > el.clientWidth;
        return y || x;
    }
    window.adobedps_findScrollableElement = function (el) {
        while (el && el.nodeType === 1 && el !== document.body && el !== document.documentElement) {
            if (canScroll(el)) {
                return el;
            }
            el = el.parentNode;
        }
        return null;
    };
})();
