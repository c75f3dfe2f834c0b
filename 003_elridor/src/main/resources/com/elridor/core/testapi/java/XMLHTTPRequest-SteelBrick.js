/* The request tracker for SteelBrick pages, which load their data through fetch as well as through
   XMLHttpRequest: window.__provarPendingXMLHttpRequests holds the URL of each request that is still
   running. Installed once per page. The driver joins the lines of this script, so it uses no line
   comments and no double quotes. */
(function () {
	if (window.__provarPendingXMLHttpRequests !== undefined) {
		return;
	}
	var pending = window.__provarPendingXMLHttpRequests = [];
	var remove = function (url) {
		var index = pending.indexOf(url);
		if (index >= 0) {
			pending.splice(index, 1);
		}
	};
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
			remove(url);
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
	if (window.fetch) {
		var originalFetch = window.fetch;
		window.fetch = function (input) {
			var url = String(input && input.url ? input.url : input);
			pending.push(url);
			return originalFetch.apply(this, arguments).then(function (response) {
				remove(url);
				return response;
			}, function (error) {
				remove(url);
				throw error;
			});
		};
	}
})();
