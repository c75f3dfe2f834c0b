/* Scrolls the element into view only when some of it is outside the view. Arguments: the element
   and whether its top goes to the top of the view (otherwise its bottom goes to the bottom). */
var element = arguments[0];
var alignToTop = arguments[1] !== false;
var rect = element.getBoundingClientRect();
var viewHeight = window.innerHeight || document.documentElement.clientHeight;
var viewWidth = window.innerWidth || document.documentElement.clientWidth;
if (rect.top < 0 || rect.left < 0 || rect.bottom > viewHeight || rect.right > viewWidth) {
	element.scrollIntoView(alignToTop);
}
