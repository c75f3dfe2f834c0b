/* Scrolls the element into view with its bottom at the bottom of the view. Argument: the element. */
arguments[0].scrollIntoView(false);
