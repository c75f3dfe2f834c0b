/* Asynchronous: scrolls down a view at a time until the element at the XPath exists, as related
   lists load only when scrolled to, then scrolls it into view. Arguments: the XPath and the
   callback, which gets true when the element was found and false at the bottom of the page. */
var xpath = arguments[0];
var callback = arguments[arguments.length - 1];
var attempts = 0;
var step = function () {
	var element = document.evaluate(xpath, document, null, XPathResult.FIRST_ORDERED_NODE_TYPE, null).singleNodeValue;
	if (element) {
		element.scrollIntoView(true);
		callback(true);
		return;
	}
	var before = window.pageYOffset;
	window.scrollBy(0, window.innerHeight || document.documentElement.clientHeight);
	if (window.pageYOffset === before || ++attempts > 50) {
		callback(false);
		return;
	}
	setTimeout(step, 250);
};
step();
