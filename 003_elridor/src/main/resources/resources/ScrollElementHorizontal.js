/* Scrolls the element to the horizontal middle of the view. Arguments: the element and whether the
   browser is IE, which centres it by hand. */
var element = arguments[0];
var isIE = arguments[1];
if (!isIE) {
	try {
		element.scrollIntoView({block: 'nearest', inline: 'center'});
		return;
	} catch (e) {
	}
}
var rect = element.getBoundingClientRect();
var viewWidth = window.innerWidth || document.documentElement.clientWidth;
window.scrollBy(rect.left + rect.width / 2 - viewWidth / 2, 0);
