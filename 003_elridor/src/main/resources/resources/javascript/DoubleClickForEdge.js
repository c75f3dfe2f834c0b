/* Double-clicks the element with a synthetic dblclick event. Argument: the element. */
var element = arguments[0];
var event;
try {
	event = new MouseEvent('dblclick', {bubbles: true, cancelable: true, view: window, detail: 2});
} catch (e) {
	event = document.createEvent('MouseEvents');
	event.initMouseEvent('dblclick', true, true, window, 2, 0, 0, 0, 0, false, false, false, false, 0, null);
}
element.dispatchEvent(event);
