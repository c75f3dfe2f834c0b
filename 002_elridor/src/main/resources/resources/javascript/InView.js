/* Whether the element arguments[0] lies at least partly inside the browser window's visible area:
   "true" or "false" (SeleniumSupport.getInView reads the result as a string). */
var rect = arguments[0].getBoundingClientRect();
var viewWidth = window.innerWidth || document.documentElement.clientWidth;
var viewHeight = window.innerHeight || document.documentElement.clientHeight;
return String(rect.bottom > 0 && rect.right > 0 && rect.top < viewHeight && rect.left < viewWidth);
