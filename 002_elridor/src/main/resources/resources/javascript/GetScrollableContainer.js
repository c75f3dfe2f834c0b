/* Returns the element that scrolls the page content when the window itself does not scroll, such
   as an application frame with its own scroll bar: the largest visible element whose content
   overflows and whose overflow scrolls. Returns null when the window scrolls or nothing does. */
var root = document.scrollingElement || document.documentElement;
var viewHeight = window.innerHeight || document.documentElement.clientHeight;
if (root.scrollHeight > viewHeight + 1 || !document.body) {
	return null;
}
var best = null;
var bestArea = 0;
var elements = document.body.getElementsByTagName('*');
for (var i = 0; i < elements.length; i++) {
	var element = elements[i];
	if (element.scrollHeight <= element.clientHeight + 1) {
		continue;
	}
	var overflowY = window.getComputedStyle(element).overflowY;
	if (overflowY !== 'auto' && overflowY !== 'scroll') {
		continue;
	}
	var area = element.clientWidth * element.clientHeight;
	if (area > bestArea) {
		best = element;
		bestArea = area;
	}
}
return best;
