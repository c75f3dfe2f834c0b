/* Scrolls the element to the middle of the view. Arguments: the element, whether the browser is
   IE and whether it is Firefox; those two scroll the element into view and then centre it by hand. */
var element = arguments[0];
var isIE = arguments[1];
var isFirefox = arguments[2];
if (!isIE && !isFirefox) {
	try {
		element.scrollIntoView({block: 'center', inline: 'nearest'});
		return;
	} catch (e) {
	}
}
element.scrollIntoView(true);
var rect = element.getBoundingClientRect();
var viewHeight = window.innerHeight || document.documentElement.clientHeight;
window.scrollBy(0, rect.top + rect.height / 2 - viewHeight / 2);
