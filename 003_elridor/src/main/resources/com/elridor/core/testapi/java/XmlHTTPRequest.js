/* Tracks the XMLHttpRequests of the page that are still running: window.__provarPendingXMLHttpRequests
   holds the URL of each request from send until it ends. Installed once per page. The driver joins
   the lines of this script, so it uses no line comments and no double quotes. */
(function () {
	if (window.__provarPendingXMLHttpRequests !== undefined) {
		return;
	}
	var pending = window.__provarPendingXMLHttpRequests = [];
	var prototype = window.XMLHttpRequest.prototype;
	var originalOpen = prototype.open;
	var originalSend = prototype.send;
	prototype.open = function (method, url) {
		this.__provarUrl = String(url);
		return originalOpen.apply(this, arguments);
	};
	prototype.send = function () {
		var request = this;
		var url = request.__provarUrl;
		var done = function () {
			var index = pending.indexOf(url);
			if (index >= 0) {
				pending.splice(index, 1);
			}
			request.removeEventListener('loadend', done);
		};
		pending.push(url);
		request.addEventListener('loadend', done);
		try {
			return originalSend.apply(this, arguments);
		} catch (e) {
			done();
			throw e;
		}
	};
})();
