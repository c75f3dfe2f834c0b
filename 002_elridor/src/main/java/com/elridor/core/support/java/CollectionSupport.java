package com.elridor.core.support.java;

import com.elridor.core.model.base.api.IHasName;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class CollectionSupport {

	public static boolean isNullOrEmpty(final Collection collection) {
		return (collection == null || collection.isEmpty());
	}

	public static boolean isNullOrEmpty(final Map map) {
		return (map == null || map.isEmpty());
	}

	public static boolean isNullOrEmpty(final Object[] array) {
		return (array == null || array.length == 0);
	}

	/**
	 * Helper method for improving readability of code - use in a foreach loop over
	 * a list allows null safe iteration Use in this way:
	 *
	 * <pre>
	 * for (Iterator i = CollectionSupport.safeIterable(myCollection).iterator(); i.hasNext();) {
	 * }
	 * </pre>
	 */
	public static <T> Collection<T> safeIterable(final Collection<T> collection) {
		if (collection == null) {
			return Collections.emptyList();
		}
		return collection;
	}

	/**
	 * Helper method for improving readability of code - use in a foreach loop over
	 * an array allows null safe iteration Use in this way:
	 *
	 * <pre>
	 * for (Iterator i = CollectionSupport.safeIterable(myCollection).iterator(); i.hasNext();) {
	 * }
	 * </pre>
	 */
	public static <T> T[] safeIterable(final T[] array, final T... emptyArray) {
		// Called with the array alone, emptyArray is a new zero-length array of the caller's element type.
		if (array == null) {
			return emptyArray;
		}
		return array;
	}

	/**
	 * Helper to compare the contents of arrays
	 */
	public static boolean equals(final Object[] array1, final Object[] array2) {
		// Two null arrays are equal, and a null array never equals a non-null one.
		if (array1 == null) {
			if (array2 == null) {
				return true;
			} else {
				return false;
			}
		}
		if (array2 == null) {
			if (array1 == null) {
				return true;
			} else {
				return false;
			}
		}
		// Lengths are checked first so that the index loop stays inside array2.
		if (array1.length != array2.length) {
			return false;
		}
		for (int i = 0; i < array1.length; i++) {
			// The comparison is by position, so {a, b} and {b, a} are unequal.
			if (array1[i] == null ? array2[i] != null : array1[i].equals(array2[i]) == false) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Get a string representation of the supplied array
	 *
	 * @param array
	 *            The array to represent as a string
	 * @param separator
	 *            The separator between each value
	 * @param method
	 *            The method to call on each item in the array. The method will be
	 *            called on every member of the array AND the method must take no
	 *            parameters
	 * @return the joined string, or an empty string for a null or empty array
	 */
	public static String toString(final Object[] array, final String separator, final Method method) {
		if (array == null || array.length == 0) {
			return "";
		}
		final StringBuilder sb = new StringBuilder();
		for (Object item : array) {
			// A separator is added only once the builder holds text, so leading items that render
			// empty add none. With ",", [null, "b"] gives "b", while ["a", null, "c"] gives
			// "a,,c".
			if (sb.length() > 0) {
				sb.append(separator);
			}
			// A null item becomes "", which prints as empty and never matches the method's
			// declaring class.
			if (item == null) {
				item = "";
			}
			String itemString;
			if (method != null) {
				// The method is invoked only on items that are instances of its declaring class.
				// Other items fall back to toString().
				if (method.getDeclaringClass().isAssignableFrom(item.getClass())) {
					try {
						final Object itemValue = method.invoke(item);
						if (itemValue == null) {
							itemString = "";
						} else {
							itemString = itemValue.toString();
						}
					} catch (final Exception ex) {
						itemString = item.toString();
					}
				} else {
					itemString = item.toString();
				}
			} else {
				itemString = item.toString();
			}
			sb.append(itemString);
		}
		return sb.toString();
	}

	/**
	 * Get a string representation of the supplied list
	 *
	 * @param collections
	 *            The list to represent as a string
	 * @param separator
	 *            The separator between each value
	 * @param method
	 *            The method to call on each item in the list. The method will be
	 *            called on every member of the list AND the method must take either
	 *            no parameters or a string parameter
	 * @return the joined string, or an empty string for a null or empty list
	 */
	public static String toString(@SuppressWarnings("rawtypes") final Collection collections, final String separator,
			final Method method) {
		// A null param selects the no-argument invocation in the overload below.
		return toString(collections, separator, method, null);
	}

	public static String toString(@SuppressWarnings("rawtypes") final Collection collections, final String separator,
			final Method method, final String param) {
		if (isNullOrEmpty(collections)) {
			return "";
		}
		final StringBuilder sb = new StringBuilder();
		for (Object item : collections) {
			if (sb.length() > 0) {
				sb.append(separator);
			}
			if (item == null) {
				item = "";
			}
			String itemString;
			if (method != null) {
				if (method.getDeclaringClass().isAssignableFrom(item.getClass())) {
					try {
						Object itemValue = null;
						// With a param, the method is invoked with that single argument. Without
						// one, it is invoked with none.
						if (param == null) {
							itemValue = method.invoke(item);
						} else {
							itemValue = method.invoke(item, param);
						}
						if (itemValue == null) {
							itemString = "";
						} else {
							itemString = itemValue.toString();
						}
					} catch (final Exception ex) {
						itemString = item.toString();
					}
				} else {
					itemString = item.toString();
				}
			} else {
				itemString = item.toString();
			}
			sb.append(itemString);
		}
		return sb.toString();
	}

	public static <T extends IHasName> T findNamedEntry(final List<T> withinList, final String withName) {
		if (isNullOrEmpty(withinList)) {
			return null;
		}
		for (final T item : withinList) {
			// The first entry whose name matches is returned, and later entries with the same name
			// are never reached.
			if (item.getName().equals(withName)) {
				return item;
			}
		}
		return null;
	}

	public static <T> T last(final Collection<T> collection) {
		if (collection == null || collection.isEmpty()) {
			return null;
		}
		// Lists are read by index. Other collections are walked to the end, so for unordered ones
		// the result follows iteration order.
		if (collection instanceof List) {
			return ((List<T>) collection).get(collection.size() - 1);
		} else {
			T last = null;
			for (final T item : collection) {
				last = item;
			}
			return last;
		}
	}

	public static <T> T first(final Collection<T> collection) {
		if (collection == null || collection.isEmpty()) {
			return null;
		}
		if (collection instanceof List) {
			return ((List<T>) collection).get(0);
		} else {
			return collection.iterator().next();
		}
	}

	public static void removePropertyChangeListener(final List<?> fromList, final PropertyChangeListener l) {
		if (fromList == null) {
			return;
		}
		// Only entries that are PropertyChangeSupport instances are touched. All others are
		// skipped without error.
		for (final Object obj : fromList) {
			if (obj instanceof PropertyChangeSupport) {
				final PropertyChangeSupport pcs = (PropertyChangeSupport) obj;
				pcs.removePropertyChangeListener(l);
			}
		}
	}

	public static void addPropertyChangeListener(final List<?> toList, final PropertyChangeListener l) {
		if (toList == null) {
			return;
		}
		for (final Object obj : toList) {
			if (obj instanceof PropertyChangeSupport) {
				final PropertyChangeSupport pcs = (PropertyChangeSupport) obj;
				pcs.addPropertyChangeListener(l);
			}
		}
	}

	/**
	 * For a null array, the result is an empty list if emptyIfNull, else null. For an empty array,
	 * the result is null if nullIfEmpty, else an empty list. Otherwise a new ArrayList is filled
	 * with the elements in order.
	 */
	public static <T> List<T> asList(T[] array, boolean emptyIfNull, boolean nullIfEmpty) {
		if (array == null) {
			return emptyIfNull ? new ArrayList<T>() : null;
		}
		if (array.length == 0) {
			return nullIfEmpty ? null : new ArrayList<T>();
		}
		final List<T> result = new ArrayList<T>();
		for (final T t : array) {
			result.add(t);
		}
		return result;
	}

	public static Map<String, String> fromPropertyString(final String string, final String propertySeparator,
			final String valueSeparator) {
		final Map<String, String> result = new HashMap<String, String>();
		if (StringUtils.isEmpty(string)) {
			return result;
		}

		// The property separator is a regular expression, and String.split drops trailing empty
		// pieces. "a=1;b" gives {a=1, b=null}.
		for (final String pair : string.split(propertySeparator)) {
			final int valueSepPos = pair.indexOf(valueSeparator);
			String key;
			String value;
			// This checks for greater than zero rather than zero or more, so a pair starting with
			// the separator, such as "=x", is kept whole as a key with a null value.
			if (valueSepPos > 0) {
				key = pair.substring(0, valueSepPos);
				// Only the first separator splits the pair. "k=v=w" gives key "k" and value "v=w".
				value = pair.substring(valueSepPos + 1);
			} else {
				key = pair;
				value = null;
			}
			// When a key repeats, the later pair overwrites the earlier one.
			result.put(key, value);
		}
		return result;
	}

	public static Map<String, String> fromPropertyString(final String string) {
		return fromPropertyString(string, ";", "=");
	}

	public static String[] toArray(final String string, final String separator, final boolean nullIfEmpty) {
		if (string == null || string.length() == 0) {
			return nullIfEmpty ? null : new String[0];
		}
		// The separator is a regular expression, so characters such as "." or "|" must be escaped
		// to split on them literally.
		return string.split(separator);
	}

	public static int size(Collection<?> collection) {
		return (collection == null) ? 0 : collection.size();
	}

	public static int size(Object[] array) {
		return (array == null) ? 0 : array.length;
	}

	public static <T> T first(T[] array) {
		return (array == null || array.length == 0) ? null : array[0];
	}

	public static <T> T last(T[] array) {
		return (array == null || array.length == 0) ? null : array[array.length - 1];
	}

}
