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
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

public class CollectionSupport {
    public static boolean isNullOrEmpty(Collection collection){
        if(collection==null || collection.isEmpty()){
            return true;
        }
        return false;
    }

    /** Check if a map is null or empty
     */
    public static boolean isNullOrEmpty(Map withMap){
        if(withMap==null || withMap.isEmpty()){
            return true;
        }
        return false;
    }

    public static boolean isNullOrEmpty(Object[] collection){
        if (collection == null || collection.length == 0) {
            return true;
        }
        return false;
    }

    /**
     * If the provided list is null returns an empty list, otherwise returns
     * the stated list.
     */
    public static <T> Collection<T> safeIterable(final Collection<T> list) {
        return list == null ? Collections.emptyList() : list;
    }

    /**
     * If the provided array is null returns an empty array, otherwise returns
     * the stated array.
     */
    public static <T> T[] safeIterable(final T[] array, final T... emptyArray) {
        // Called with the array alone, emptyArray is a new zero-length array of the caller's element type.
        return array == null ? emptyArray : array;
    }

    public static boolean equals(Object[] amArray1, Object[] amArray2){
        if(amArray1==null){
            return (amArray2==null);
        }
        if(amArray2==null){
            return (amArray1==null);
        }
        if(amArray1.length!=amArray2.length){
            return false;
        }
        for(int pos = 0; pos < amArray1.length; pos++){
            if(!Objects.equals(amArray1[pos], amArray2[pos])){
                return false;
            }
        }
        return true;
    }


    /** Safely convert an array to a string using the "toString" method expected to be present on the
     * objects that form the array.
     * @param amArray       The array of objects
     * @param asSeparator   The separator between values
     * @return              The string representation of the values.
     */
    public static String toString(Object[] amArray, String asSeparator, Method method){
        if(isNullOrEmpty(amArray)){
            return "";
        }
        StringBuilder sbBuilder = new StringBuilder();
        for(Object anElement : amArray){
            // The separator is only added once something has been written, so leading null or
            // empty elements add no separator: [null, "a", "b"] with "," gives "a,b".
            if(sbBuilder.length()>0){
                sbBuilder.append(asSeparator);
            }
            if(anElement==null){
                anElement = "";
            }
            String anElementString;
            if(method!=null){
                // The method is only applied to elements that are instances of its declaring
                // class; any other element falls back to its own toString.
                if(method.getDeclaringClass().isAssignableFrom(anElement.getClass())){
                    try{
                        Object avValue = method.invoke(anElement);
                        if(avValue==null){
                            avValue="";
                        }
                        anElementString = avValue.toString();
                    }
                    catch(Exception ex){
                        anElementString = anElement.toString();
                    }
                }
                else {
                    anElementString = anElement.toString();
                }
            }
            else {
                anElementString = anElement.toString();
            }
            sbBuilder.append(anElementString);
        }
        return sbBuilder.toString();
    }

    /** Safely convert a collection to a string using the "toString" method expected to be present on the
     * objects that form collection.
     * @param amCollection  The collection of objects
     * @param asSeparator   The separator between values
     * @return              The string representation of the values.
     */
    public static String toString(Collection amCollection, String asSeparator, Method method){
        // Passing a null parameter means the method is invoked with no arguments.
        return toString(amCollection, asSeparator, method, null);
    }
    public static String toString(Collection amCollection, String asSeparator, Method method,
                                  String asParameter){
        if(isNullOrEmpty(amCollection)){
            return "";
        }
        StringBuilder sbBuilder = new StringBuilder();
        for(Object anElement : amCollection){
            if(sbBuilder.length()>0){
                sbBuilder.append(asSeparator);
            }
            if(anElement==null){
                anElement = "";
            }
            String anElementString;
            if(method!=null){
                if(method.getDeclaringClass().isAssignableFrom(anElement.getClass())){
                    try{
                        Object avValue = null;
                        // A non-null parameter is passed as the method's single argument, so the
                        // method must take exactly one String-compatible argument.
                        if(asParameter==null){
                            avValue = method.invoke(anElement);
                        }
                        else {
                            avValue = method.invoke(anElement, asParameter);
                        }
                        if(avValue==null){
                            avValue="";
                        }
                        anElementString = avValue.toString();
                    }
                    catch(Exception ex){
                        anElementString = anElement.toString();
                    }
                }
                else {
                    anElementString = anElement.toString();
                }
            }
            else {
                anElementString = anElement.toString();
            }
            sbBuilder.append(anElementString);
        }
        return sbBuilder.toString();
    }

    /**
     * Returns the first element whose name equals the given name, or null if none matches or the
     * list is null or empty.
     */
    public static <T extends IHasName> T findNamedEntry(List<T> withinList, String withName){
        if(isNullOrEmpty(withinList)){
            return null;
        }
        for(T item : withinList){
            if(item.getName().equals(withName)){
                return item;
            }
        }
        return null;
    }


    /**
     * Return the last item in a collection (whether a List or not)
     *
     * @param collection - The collection from which to return the last entry
     * @param <T> - The generic type of the collection
     * @return - Return the last entry in the collection.
     */
    public static <T> T last(Collection<T> collection) {
        if (collection == null || collection.isEmpty()) {
            return null;
        }

        // Lists have their own 'last' accessor... unfortunately that isn't the same for ordinary collections.

        if (collection instanceof List) {
            return ((List<T>) collection).get(collection.size() - 1);
        }

        T last = null;
        // A non-List collection has no index, so the whole collection is walked to reach its last
        // element.
        for (T item : collection) {
            last = item;
        }
        return last;
    }

    /**
     * Return the first item in a collection (whether a List or not)
     *
     * @param collection - The collection from which to return the first entry
     * @param <T> - The generic type of the collection
     * @return - Return the first entry in the collection.
     */
    public static <T> T first(Collection<T> collection) {
        if (collection == null || collection.isEmpty()) {
            return null;
        }

        // Lists have their own 'first' accessor... unfortunately that isn't the same for ordinary collections.

        if (collection instanceof List) {
            return ((List<T>) collection).get(0);
        }

        // For a non-List collection, "first" means first in that collection's iteration order.
        return collection.iterator().next();
    }

    public static void removePropertyChangeListener(List<?> fromList, PropertyChangeListener l) {

        if(fromList==null){
            return;
        }

        // Only elements that are PropertyChangeSupport instances are touched. Other elements are
        // skipped without error.
        for(Object obj : fromList){
            if(obj instanceof PropertyChangeSupport){
                PropertyChangeSupport pcs = (PropertyChangeSupport) obj;
                pcs.removePropertyChangeListener(l);
            }
        }
    }

    public static void addPropertyChangeListener(List<?> toList, PropertyChangeListener l) {
        if(toList==null){
            return;
        }

        for(Object obj : toList){
            if(obj instanceof PropertyChangeSupport){
                PropertyChangeSupport pcs = (PropertyChangeSupport) obj;
                pcs.addPropertyChangeListener(l);
            }
        }
    }

    /**
     * Null input and empty input are controlled by separate flags. Any non-null list returned is a
     * new, mutable ArrayList.
     */
    public static <T> List<T> asList(final T[] i, boolean returnEmptyIfNull, boolean returnNullIfEmpty) {

        if(i==null){
            return returnEmptyIfNull ? new ArrayList<>() : null;
        }

        if (i.length == 0) {
            return returnNullIfEmpty ? null : new ArrayList<>();
        }

        List<T> result = new ArrayList<T>();
        for (T t : i) {
            result.add(t);
        }

        return result;
    }

    /**
     * Splits into name/value pairs, e.g. "a=1;b;c=x=y" gives a=1, b=null, c="x=y". Only the first
     * value separator in each entry splits it. A later duplicate name replaces the earlier one.
     */
    public static Map<String, String> fromPropertyString(String propertyString, String propertySeparator, String valueSeparator) {

        Map<String, String> result = new HashMap<>();
        if (StringUtils.isEmpty(propertyString)) {
            return result;
        }

        // String.split treats the separator as a regular expression and drops trailing empty
        // entries, so "a=1;;" yields just a=1.
        for (String property : propertyString.split(propertySeparator)) {

            String name;
            String value;
            int valueSepPos = property.indexOf(valueSeparator);
            // A separator at position 0 gives no name, so the whole entry, separator included,
            // becomes the name with a null value.
            if (valueSepPos > 0) {
                name = property.substring(0, valueSepPos);
                value = property.substring(valueSepPos + valueSeparator.length());
            } else {
                name = property;
                value = null;
            }
            result.put(name, value);
        }
        return result;
    }

    public static Map<String, String> fromPropertyString(String propertyString) {
        return fromPropertyString(propertyString, ";", "=");
    }

    public static String[] toArray(String listString, String separator, boolean returnNullIfEmpty) {

        if (listString == null || listString.length() == 0) {
            return returnNullIfEmpty ? null : new String[0];
        }

        // The separator is a regular expression, and trailing empty strings are dropped, so
        // "a,b,," gives two entries.
        return listString.split(separator);
    }

    public static int size(Collection<?> collection) {
        return collection== null ? 0 : collection.size();
    }

    public static int size(Object[] objects) {
        return objects== null ? 0 : objects.length;
    }

    public static <T> T first(T[] array) {
        return array == null || array.length == 0? null : array[0];
    }

    public static <T> T last(T[] array) {
        return array == null || array.length == 0? null : array[array.length -1];
    }

    public static <T> Stream<T> collectionToStream(Collection<T> collection) {
        // A null collection yields an empty stream, so callers never need a null check.
        return Optional.ofNullable(collection)
                .map(Collection::stream)
                .orElseGet(Stream::empty);
    }
}
