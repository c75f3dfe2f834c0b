/*
 * Holds an ordered list of named values that can also be used as a Map keyed by value name. Names
 * are matched exactly or, when caseInsensitive is set, after lowercasing. The class listens for
 * property changes on each held entry and re-fires them as indexed "namedValues" changes, so edits
 * deep in the model reach listeners on this list. When a value manager is attached, each entry
 * entering the list is referenced with it and each leaving entry is released. Through the manager
 * the list can also report updates, refresh entries in place, and convert Map put and get values
 * to and from their object form.
 */
package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.IHasChildValues;
import com.elridor.core.model.base.api.IHasValueManager;
import com.elridor.core.model.base.api.INamedValue;
import com.elridor.core.model.base.api.INamedValueListValue;
import com.elridor.core.model.base.api.IPortable;
import com.elridor.core.model.base.api.IPortableSerializer;
import com.elridor.core.model.base.api.IPrimitiveValue;
import com.elridor.core.model.base.api.IRefreshable;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.IValueManager;
import com.elridor.core.model.base.api.IValuePath;
import com.elridor.core.model.base.api.IValuePathElement;
import com.elridor.core.model.base.api.IValueVisitor;
import com.elridor.core.model.base.api.ValueMutability;
import com.elridor.core.model.base.api.exceptions.TestError;
import com.elridor.core.model.base.api.exceptions.ValueResolutionFailure;
import com.elridor.core.model.base.api.resolvable.IValueResolutionContext;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * With access type NONE, JAXB maps only annotated members, and none are annotated here; the fields
 * are written by toPortable and read by fromPortable.
 */
@XmlRootElement(name = "value")
@XmlAccessorType(XmlAccessType.NONE)

public class NamedValueListValueImpl extends AbstractValue implements INamedValueListValue, PropertyChangeListener, IHasValueManager, IHasChildValues, IRefreshable
{
    // Properties
    private boolean caseInsensitive = false;
    /**
     * Null means no list at all, which isNull reports as true; addNamedValue creates it on first
     * use, while clear and dispose set it back to null.
     */
    private List<INamedValue> namedValues;

    /**
     * Set while refreshValue runs, so a nested refresh that reaches this same list returns at once
     * instead of recursing.
     */
    private boolean refreshing;
    private Object proxiedObject;
    private IValueManager valueManager;

    public NamedValueListValueImpl( )
    {
        // The update sequences start at -1 and the value is immutable, which is also the state
        // fromMap starts from.
        this( null, -1, -1, ValueMutability.Immutable );
    }

    public NamedValueListValueImpl( List<INamedValue> values )
    {
        this( values, -1, -1, ValueMutability.Immutable );
    }

    /**
     * The given list is kept as is, not copied, and this object starts listening to each entry in
     * it; no value manager is attached yet, so nothing is referenced.
     */
    public NamedValueListValueImpl( List<INamedValue> values, int createdUpdateSeq, int updatedUpdateSeq, ValueMutability valueMutability )
    {
        this.namedValues = values;
        if( values != null )
        {
            for( INamedValue namedValue : values )
            {
                namedValue.addPropertyChangeListener( this );
            }
        }
        this.setCreatedUpdateSeq( createdUpdateSeq );
        this.setUpdatedUpdateSeq( updatedUpdateSeq );
        this.setValueMutability( valueMutability );
    }

    /**
     * Creates a value that keeps a reference to the given proxied object, returned by getProxiedObject().
     */
    public NamedValueListValueImpl( Object proxiedObject, List<INamedValue> values, int createdUpdateSeq, int updatedUpdateSeq, ValueMutability valueMutability )
    {
        this.proxiedObject = proxiedObject;
        this.namedValues = values;
        this.setCreatedUpdateSeq( createdUpdateSeq );
        this.setUpdatedUpdateSeq( updatedUpdateSeq );
        this.setValueMutability( valueMutability );
    }

    /**
     * Each map value is wrapped as a primitive value under its key; addNamedValue creates the
     * list, so an empty map leaves an empty list and a null map leaves it null.
     */
    public NamedValueListValueImpl( Map<String, ? extends Serializable> valueMap )
    {
        this.setValueMutability( ValueMutability.Immutable );
        if( valueMap != null )
        {
            for( Map.Entry<String, ? extends Serializable> entry : valueMap.entrySet() )
            {
                this.addNamedValue( new NamedValueImpl( entry.getKey(), new PrimitiveValueImpl( entry.getValue() ) ) );
            }
        }
    }

    @Override
    public IValueManager getValueManager( )
    {
        return valueManager;
    }

    /**
     * The new manager is passed on to each entry that can hold one, and each entry is referenced
     * with it. An entry is released from the old manager only when that manager was set and
     * differs from the new one.
     */
    @Override
    public void setValueManager( IValueManager valueManager )
    {
        IValueManager oldValueManager = this.valueManager;
        this.valueManager = valueManager;
        if( this.namedValues != null )
        {
            for( INamedValue value : this.namedValues )
            {
                if( value instanceof IHasValueManager )
                {
                    IHasValueManager hasValueManager = (IHasValueManager) value;
                    hasValueManager.setValueManager( valueManager );
                }

                if( oldValueManager != null && oldValueManager != valueManager )
                {
                    oldValueManager.releaseValue( value );
                }
                if( valueManager != null )
                {
                    valueManager.referenceValue( value );
                }
            }
        }
    }

    @Override
    public boolean isAnchored( )
    {
        return false;
    }

    @Override
    public boolean isReference( )
    {
        return false;
    }

    @Override
    public Object fromPortable( IPortableSerializer serializer )
    {
        // The list is restored through setNamedValues so that listeners and manager references are
        // attached to the read entries as well.
        super.fromPortable( serializer );
        caseInsensitive = serializer.getBoolean( 20, "caseInsensitive", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE );
        setNamedValues( (List<INamedValue>) serializer.getList( 21, "namedValues", IPortable.FieldPlacement.AsContent, null ) );
        return this;
    }

    @Override
    public void toPortable( IPortableSerializer serializer )
    {
        super.toPortable( serializer );
        serializer.put( caseInsensitive, 20, "caseInsensitive", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE );
        serializer.put( namedValues, 21, "namedValues", IPortable.FieldPlacement.AsContent, null );
    }

    @Override
    // *************************
    // * Property Logic        *
    // *************************
    // ------- caseInsensitive -------
    public boolean isCaseInsensitive( )
    {
        return caseInsensitive;
    }

    /**
     * Changing the flag does not re-check names already in the list, so entries that differ only
     * in case stay as separate entries.
     */
    @Override
    public void setCaseInsensitive( boolean insensitive )
    {
        Boolean b = this.caseInsensitive;
        this.caseInsensitive = insensitive;
        firePropertyChange( "caseInsensitive", b, insensitive );
    }

    // ------- namedValues -------
    @Override
    public List<INamedValue> getNamedValues( )
    {
        return namedValues;
    }

    /**
     * Old entries lose this listener and are released before the swap, and the new ones are
     * listened to and referenced after it, so the manager never counts an entry for both lists.
     * The new list is kept by reference, and unlike addNamedValue no duplicate names are removed.
     */
    @Override
    public void setNamedValues( List<INamedValue> namedValues )
    {
        // Remove previous property-change listeners
        if( this.namedValues != null )
        {
            for( INamedValue namedValue : this.namedValues )
            {
                namedValue.removePropertyChangeListener( this );

                if( valueManager != null )
                {
                    valueManager.releaseValue( namedValue );
                }
            }
        }

        Object oldNamedValues = this.namedValues;
        this.namedValues = namedValues;
        firePropertyChange( "namedValues", oldNamedValues, this.namedValues );

        // Add property-change listeners to the NamedValue's that are added.
        if( this.namedValues != null )
        {
            for( INamedValue namedValue : this.namedValues )
            {
                namedValue.addPropertyChangeListener( this );

                if( valueManager != null )
                {
                    valueManager.referenceValue( namedValue );
                }
            }
        }
    }

    /**
     * Adding a name that already exists replaces that entry, and the new entry goes to the end of
     * the list. Example with caseInsensitive true: list [a, b] plus "A" removes a and gives [b,
     * A], and the event reports index 1.
     */
    @Override
    public void addNamedValue( INamedValue namedValue )
    {
        assert namedValue != null;
        assert namedValue.getValueName() != null;

        if (namedValues == null )
        {
            namedValues = new ArrayList<INamedValue>();
        }

        // Find existing entry with same name
        INamedValue existingValue = null;
        for (INamedValue nv : namedValues)
        {
            if (nv.getValueName() != null && (caseInsensitive ? nv.getValueName().toLowerCase().equals(namedValue.getValueName().toLowerCase()) : nv.getValueName().equals(namedValue.getValueName())))
            {
                existingValue = nv;
                break;
            }
        }

        // Replace existing value or add new value to the collection.
        // Release a referenced object if replacing an existing value.
        if( existingValue != null )
        {
            if( valueManager != null )
            {
                valueManager.releaseValue( existingValue );
            }
            existingValue.removePropertyChangeListener( this );
            namedValues.remove( existingValue );
        }

        namedValues.add(namedValue);
        if( valueManager != null )
        {
            valueManager.referenceValue( namedValue );
        }

        // The index is taken after the add, so it is the position of the new entry at the end of
        // the list.
        int atIndex = namedValues.size() - 1;
        firePropertyChange( "namedValues", atIndex, null, namedValue );
        // The listener is attached after the event fires, so the add event is not also echoed back
        // through propertyChange.
        namedValue.addPropertyChangeListener( this );

        setUpdated();
    }

    /**
     * Entries are found by equals through indexOf, not by name. The change event and the listener
     * removal run even when the entry is not in the list, and then the event carries index -1.
     */
    @Override
    public void removeNamedValue( INamedValue namedValue )
    {
        assert namedValue != null;
        assert namedValue.getValueName() != null;

        if (namedValues == null )
        {
            return;
        }

        int atIndex = namedValues.indexOf( namedValue );
        if( atIndex >= 0 )
        {
            namedValues.remove( atIndex );

            // Release a referenced object when removing the value.
            if( valueManager != null )
            {
                valueManager.releaseValue( namedValue );
            }
            // Reported to the manager as an update of this list, as adds are.
            setUpdated();
        }

        firePropertyChange( "namedValues", atIndex, namedValue, null );
        namedValue.removePropertyChangeListener( this );
    }

    /**
     * Returns the first entry whose name matches, or null when the list or the name is null. With
     * caseInsensitive set both sides are lowercased, so "Key" finds an entry named "KEY".
     */
    @Override
    public INamedValue getNamedValue( String name )
    {
        if ((namedValues == null) || (name == null))
        {
            return null;
        }

        if (caseInsensitive)
        {
            name = name.toLowerCase();
        }
        for (INamedValue namedValue : namedValues)
        {
            String valueName = namedValue.getValueName();
            if (caseInsensitive)
            {
                valueName = valueName.toLowerCase();
            }
            if (name.equals( valueName ))
            {
                return namedValue;
            }
        }

        return null;
    }

    @Override
    public void propertyChange( PropertyChangeEvent evt )
    {
        // When a property of one of the named values changes, notify the list of changes.
        // This ensures updates are propogated from lower-level values up the data model hierarchy.
        if( evt.getSource() instanceof INamedValue )
        {
            // The child is reported as its own index in the list with old value null and new value
            // the child. A source that is not in this list gives index -1.
            this.firePropertyChange( "namedValues", namedValues.indexOf( evt.getSource() ), null, evt.getSource() );
        }
    }

    /**
     * Resolves each named value against the context. Returns the same instance when there are no named
     * values; otherwise returns a new value holding the resolved named values.
     */
    @Override
    public IValue resolve( IValueResolutionContext context ) throws ValueResolutionFailure, InterruptedException
    {
        // Resolving leaves this instance unchanged. The new value gets copies of this value's
        // update sequences and mutability, and the constructor makes it listen to its resolved
        // entries, but no value manager is attached to it.
        if (namedValues == null || namedValues.size() == 0)
            return this;

        List<INamedValue> resolvedValues = new ArrayList<INamedValue>();
        for( INamedValue namedValue : namedValues )
        {
            INamedValue resolvedValue = (INamedValue) namedValue.resolve( context );
            resolvedValues.add(resolvedValue);
        }

        return new NamedValueListValueImpl( resolvedValues, this.getCreatedUpdateSeq(), this.getUpdatedUpdateSeq(), this.getValueMutability() );
    }

    /**
     * Entries whose value is not a primitive value map to null. If setNamedValues left two entries
     * with the same name, the later one overwrites the earlier in the result.
     */
    @Override
    public <T extends Serializable> Map<String, T> toMap( )
    {
        Map<String, T> result = new HashMap<String, T>();

        if( namedValues != null )
        {
            for( INamedValue namedValue : namedValues )
            {
                Serializable value = null;
                if( namedValue.getValue() instanceof IPrimitiveValue )
                {
                    IPrimitiveValue portableValue = (IPrimitiveValue) namedValue.getValue();
                    value = portableValue.getValue();
                }

                result.put( namedValue.getValueName(), (T) value );
            }
        }

        return result;
    }

    /**
     * A null map gives null, not an empty list; each string is wrapped as a primitive value under
     * its key.
     */
    public static INamedValueListValue fromMap( Map<String, String> map )
    {
        if( map == null )
        {
            return null;
        }

        NamedValueListValueImpl result = new NamedValueListValueImpl();
        for( Map.Entry<String, String> entry : map.entrySet() )
        {
            result.addNamedValue( new NamedValueImpl( entry.getKey(), new PrimitiveValueImpl( entry.getValue() ) ) );
        }

        return result;
    }

    // *************************
    // * View Model            *
    // *************************
    @Override
    public void clear( )
    {
        // Goes through setNamedValues so every entry is released and unlistened before the list
        // becomes null.
        setNamedValues( null );
    }

    @Override
    public boolean containsKey( Object key )
    {
        if( getNamedValue( key.toString() ) != null )
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    @Override
    public boolean containsValue( Object value )
    {
        if( namedValues != null )
        {
            // The value is converted as put converts it and compared with each entry's value,
            // itself or as its plain object, so a value put as a plain object is found.
            Object wanted = TypeSupport.toJavaValue( ValueFactory.makeValue( value ) );
            for( INamedValue nv : namedValues )
            {
                if( value == nv.getValue() || Objects.equals( wanted, TypeSupport.toJavaValue( nv.getValue() ) ) )
                {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public Set entrySet( )
    {
        // The set holds the INamedValue objects themselves; a HashSet keeps no order.
        Set result = new HashSet();
        if( namedValues != null )
        {
            for( INamedValue nv : namedValues )
            {
                result.add( nv );
            }
        }
        return result;
    }

    /**
     * With a manager attached, the caller gets the manager's object form of the stored value.
     * Without one, the caller gets the stored IValue itself.
     */
    @Override
    public Object get( Object key )
    {
        if( namedValues == null || key == null )
        {
            return null;
        }

        INamedValue nv = getNamedValue( key.toString() );
        if( nv == null || nv.getValue() == null )
        {
            return null;
        }

        if( valueManager != null )
        {
            return valueManager.getObject( nv.getValue() );
        }
        else
        {
            return nv.getValue();
        }
    }

    @Override
    public Set keySet( )
    {
        Set result = new HashSet();
        if( namedValues != null )
        {
            for( INamedValue nv : namedValues )
            {
                result.add( nv.getValueName() );
            }
        }
        return result;
    }

    /**
     * The value is wrapped by the manager when one is attached, and by ValueFactory otherwise. The
     * new entry is stored with the manager before addNamedValue references it, and any old entry
     * of the same name is replaced. The argument is returned, not the previous value.
     */
    @Override
    public Object put( Object key, Object value )
    {
        IValue iValue = toIValue( value );
        NamedValueImpl nv = new NamedValueImpl( key.toString(), iValue );

        if( valueManager != null )
        {
            valueManager.storeValue( nv );
        }

        addNamedValue( nv );
        return value;
    }

    @Override
    public void putAll( Map m )
    {
    }

    /**
     * Returns the stored IValue of the removed entry, not the object form that get returns.
     */
    @Override
    public Object remove( Object key )
    {
        INamedValue nv = getNamedValue( key.toString() );
        if( nv == null )
        {
            return null;
        }

        removeNamedValue( nv );
        return nv.getValue();
    }

    @Override
    public int size( )
    {
        return (namedValues == null) ? 0 : namedValues.size();
    }

    @Override
    public Collection values( )
    {
        List result = new ArrayList();
        if( namedValues != null )
        {
            for( INamedValue nv : namedValues )
            {
                result.add( nv.getValue() );
            }
        }
        return result;
    }

    /**
     * Acts only when a manager is attached. In that case each entry is unlistened and released,
     * and the list becomes null, so isNull then reports true.
     */
    @Override
    public void dispose( )
    {
        if( namedValues != null && valueManager != null )
        {
            for( INamedValue nv : namedValues )
            {
                nv.removePropertyChangeListener( this );
                valueManager.releaseValue( nv );
            }

            namedValues = null;
        }
    }

    private void setUpdated( )
    {
        if( valueManager != null )
        {
            valueManager.setUpdated( this );
        }
    }

    /**
     * Each entry is swapped, in place and at the same index, for the manager's updated copy. The
     * copy is refreshed first, so nested lists update from the bottom up. An updated value that is
     * not an INamedValue stops the refresh with a TestError. The finally block clears the re-entry
     * flag even then.
     */
    @Override
    public void refreshValue( IValueManager valueManager )
    {
        if( refreshing || namedValues == null )
        {
            return;
        }

        refreshing = true;
        try
        {
            for( int i = 0; i < namedValues.size(); i++ )
            {
                INamedValue existingValue = namedValues.get( i );
                IValue updatedValue = valueManager.getUpdatedValue( existingValue );
                if( updatedValue instanceof INamedValue == false )
                {
                    throw new TestError( this, "refreshValue", "valueTypeError", "The updated value is not a NamedValue.  ValueName: {1}, ValueId: {2}, UpdatedValue: {3}", existingValue.getValueName(), existingValue.getValueId(), updatedValue );
                }

                // Invoke recursive value refresh on subordinate update values
                INamedValue updatedNv = (INamedValue) updatedValue;
                if( updatedNv instanceof IRefreshable )
                {
                    IRefreshable refreshable = (IRefreshable) updatedNv;
                    refreshable.refreshValue( valueManager );
                }

                // The listener is moved from the replaced entry to its replacement so that later
                // change events come from the new entry.
                existingValue.removePropertyChangeListener( this );
                namedValues.set( i, updatedNv );
                updatedNv.addPropertyChangeListener( this );
            }
        }
        finally
        {
            refreshing = false;
        }
    }

    private IValue toIValue( Object value )
    {
        if( valueManager != null )
        {
            return valueManager.makeValue( value );
        }
        else
        {
            return ValueFactory.makeValue( value );
        }
    }

    /**
     * Returns a string representation of {@code this}, including class name and
     * field values
     */
    @Override
    public String toString( )
    {
        StringBuilder valuesBuilder = new StringBuilder("[");
        if (namedValues != null)
        {
            for (INamedValue nv : namedValues)
            {
                if (valuesBuilder.length() > 1)
                {
                    valuesBuilder.append(',');
                }
                // Ids are shown in hex, for example id 255 appears as "ff".
                valuesBuilder.append("[id: " + ((nv.getValueId() == null) ? "null" : Long.toHexString(nv.getValueId())));
                valuesBuilder.append(",entryName: " + nv.getValueName());
                valuesBuilder.append(",entryId: " + (nv.getValue() != null && nv.getValue().getValueId() != null ? Long.toHexString(nv.getValue().getValueId()) : "null"));
                valuesBuilder.append(']');
            }
        }
        valuesBuilder.append(']');

        return "NamedValueListValueImpl [ valueCount: " + (namedValues == null ? "null" : Integer.toString(namedValues.size())) + ", valueId=" + ((getValueId() == null) ? "null" : Long.toHexString(getValueId())) + ", createdUpdateSeq=" + getCreatedUpdateSeq() + ", updatedUpdateSeq=" + getUpdatedUpdateSeq() + ", values: " + valuesBuilder + "]";
    }

    @Override
    public void storeChildValues( IValueManager vm )
    {
        if( namedValues != null )
        {
            for( INamedValue nv : namedValues )
            {
                vm.storeValue( nv );
            }
        }
    }

    /**
     * The result is the highest effective sequence of this list and its entries. For example, own
     * 5 and children 3 and 9 give 9, so a change to any child makes the list count as updated.
     */
    @Override
    public int getEffectiveUpdateSeq( )
    {
        int result = super.getEffectiveUpdateSeq();
        if( namedValues != null )
        {
            for( INamedValue nv : namedValues )
            {
                int nvUpdateSeq = nv.getEffectiveUpdateSeq();
                if( nvUpdateSeq > result )
                {
                    result = nvUpdateSeq;
                }
            }
        }
        return result;
    }

    @Override
    public Object getProxiedObject( )
    {
        return proxiedObject;
    }

    @Override
    public boolean isNull( )
    {
        if( namedValues == null )
            return true;
        return false;
    }

    /**
     * Also true when the list is null, because values() returns an empty list in that case.
     */
    @Override
    public boolean isEmpty( )
    {
        if( values() != null && values().isEmpty() == true )
            return true;
        return false;
    }

    /**
     * The first path element names a child of this list, and the rest of the path is resolved by
     * that child. When there is no first element the path ends here, so this list is returned. An
     * unknown name gives null.
     */
    @Override
    public Object findValue( IValuePath valuePath )
    {
        IValuePathElement firstElement = valuePath.getElement( 0 );
        if( firstElement == null )
            return this;

        INamedValue namedValue = getNamedValue( firstElement.getElementName() );
        if( namedValue == null )
            return null;

        return namedValue.findValue( valuePath.getSubPath( 1 ) );
    }

    /**
     * If the visitor returns false, the children are skipped. Each child gets the path extended by
     * its name, and a null path stays null for all of them.
     */
    @Override
    public void accept( IValueVisitor visitor, IValuePath valuePath )
    {
        if( visitor.visit( this, valuePath ) == false )
            return;

        if( namedValues != null )
        {
            for( INamedValue namedValue : namedValues )
            {
                IValuePath namedValuePath = null;
                if( valuePath != null )
                {
                    namedValuePath = valuePath.extend( namedValue.getValueName() );
                }
                namedValue.accept( visitor, namedValuePath );
            }
        }
    }
}
