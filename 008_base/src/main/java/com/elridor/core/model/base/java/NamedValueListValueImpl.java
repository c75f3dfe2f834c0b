package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.IHasChildValues;
import com.elridor.core.model.base.api.IHasValueManager;
import com.elridor.core.model.base.api.INamedValue;
import com.elridor.core.model.base.api.INamedValueListValue;
import com.elridor.core.model.base.api.IPrimitiveValue;
import com.elridor.core.model.base.api.IRefreshable;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.IValueListValue;
import com.elridor.core.model.base.api.IValueManager;
import com.elridor.core.model.base.api.IValuePath;
import com.elridor.core.model.base.api.IValuePathElement;
import com.elridor.core.model.base.api.IValueVisitor;
import com.elridor.core.model.base.api.ValueMutability;
import com.elridor.core.model.base.api.exceptions.TestError;
import com.elridor.core.model.base.api.exceptions.ValueResolutionFailure;
import com.elridor.core.model.base.api.resolvable.IValueResolutionContext;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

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
 * A list of named values that can also be used as a Map from value names to values.
 */
@SuppressWarnings( "serial" )
@XmlRootElement(name = "value")
@XmlAccessorType(XmlAccessType.NONE)
public class NamedValueListValueImpl extends AbstractValue
	implements INamedValueListValue, PropertyChangeListener, IHasValueManager, IHasChildValues,  IRefreshable
{
    /**
     * Compared in getNamedValue, where both the searched name and each entry name are
     * lowercased, and when either addNamedValue looks for an entry with the same name.
     */
    private boolean                 caseInsensitive = false;
    private List<INamedValue>       namedValues;
    private boolean                 ordered;
    private boolean                 allowDuplicates;
    private boolean                 refreshing;
    
    /**
     * Set only by the four-argument constructor and returned as is by getProxiedObject.
     */
    private Object					proxiedObject;
    
    /**
     * The valueManager.  This attribute is not serialized.
     */
    private IValueManager   valueManager;

    /**
     * Constructor.
     */
    protected NamedValueListValueImpl()
    {
    	// Update sequences start at -1 and the list at null; addNamedValue creates the list on
    	// first use.
    	this( null, -1, -1 );
    }

    public NamedValueListValueImpl( boolean ordered, boolean allowDuplicates )
    {
    	this( null, -1, -1 );
        this.ordered         = ordered;
        this.allowDuplicates = allowDuplicates;
    }

    /**
     * Constructor.
     * 
     * @param values the values being managed by this instance
     * @param createdUpdateSeq the creation updateSeq as defined by IsUpdatable
     * @param updatedUpdateSeq the updated updateSeq as defined by IsUpdatable
     */
    protected NamedValueListValueImpl( List<INamedValue> values, int createdUpdateSeq, int updatedUpdateSeq )
    {
        // The caller's list is held directly, so later changes to it show here.
        this.namedValues = values;
        setCreatedUpdateSeq( createdUpdateSeq );
        setUpdatedUpdateSeq( updatedUpdateSeq );
        setValueMutability( ValueMutability.Mutable );
    }

    /**
     * Constructor.
     * 
     * @param values the values being managed by this instance
     * @param createdUpdateSeq the creation updateSeq as defined by IsUpdatable
     * @param updatedUpdateSeq the updated updateSeq as defined by IsUpdatable
     */
    protected NamedValueListValueImpl( Object proxiedObject,  List<INamedValue> values, int createdUpdateSeq, int updatedUpdateSeq )
    {
    	this.proxiedObject = proxiedObject; 
        this.namedValues = values;
        setCreatedUpdateSeq( createdUpdateSeq );
        setUpdatedUpdateSeq( updatedUpdateSeq );
        setValueMutability( ValueMutability.Mutable );
    }

    /**
     * Constructor.
     * 
     * @param valueMap map where the key is the name of the value, and the value of the map is the value.
     */
    protected NamedValueListValueImpl( Map<String, ? extends Serializable> valueMap )
    {
        // namedValues stays null until the first entry is added. Entries follow the map's
        // iteration order.
        setValueMutability( ValueMutability.Mutable );
        if ( valueMap != null )
        {
            for ( Map.Entry<String, ? extends Serializable> entry : valueMap.entrySet() )
            {
                addNamedValue( ValueFactory.makeNamedValue( entry.getKey(), ValueFactory.makeValue( entry.getValue() ) ) );
            }
        }
    }

    @Override
    public IValueManager getValueManager()
    {
        return valueManager;
    }

    
    @Override
    public void setValueManager( IValueManager valueManager )
    {
        this.valueManager = valueManager;

        // Every entry gets the manager, and is referenced through it when it is not null.
        if ( namedValues != null )
        {
            for ( INamedValue value : namedValues )
            {
                if ( value instanceof IHasValueManager )
                {
                    IHasValueManager hasValueManager = (IHasValueManager) value;
                    hasValueManager.setValueManager( valueManager );
                }
                if ( this.valueManager != null )
                {
                    this.valueManager.referenceValue( value );
                }
            }
        }
    }

    @Override
    public boolean isAnchored()
    {
        return false;
    }
    
    @Override
    public boolean isReference()
    {
        return false;
    }
        
    @Override
    public boolean isAllowDuplicates()
    {
        return allowDuplicates;
    }
    
    @Override
    public boolean isOrdered()
    {
        return ordered;
    }
  
    @Override
    public void setOrdered( boolean ordered )
    {
        this.ordered = ordered;
    }
  
    @Override
    public void setAllowDuplicates( boolean allowDuplicates )
    {
        this.allowDuplicates = allowDuplicates;
    }
    
    @Override
    public Object fromPortable( final IPortableSerializer serializer )
    {
        super.fromPortable( serializer );

        // Field numbers 20 to 23 and their names must match toPortable, or stored values will not
        // load back.
        caseInsensitive = serializer.getBoolean( 20, "caseInsensitive", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE );
        ordered = serializer.getBoolean( 21, "ordered", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE );
        allowDuplicates = serializer.getBoolean( 22, "allowDuplicates", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE );
        // Goes through setNamedValues so the loaded entries get listeners and manager references.
        setNamedValues( serializer.getList( 23, "namedValues", IPortable.FieldPlacement.AsContent, null ) );

        return this;
    }

    @Override
    public void toPortable( final IPortableSerializer serializer )
    {
        super.toPortable( serializer );

        serializer.put( Boolean.valueOf( caseInsensitive ), 20, "caseInsensitive", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE );
        serializer.put( Boolean.valueOf( ordered ), 21, "ordered", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE );
        serializer.put( Boolean.valueOf( allowDuplicates ), 22, "allowDuplicates", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE );
        serializer.put( namedValues, 23, "namedValues", IPortable.FieldPlacement.AsContent, null );
    }

    @Override
    public boolean isCaseInsensitive()
    {
        return caseInsensitive;
    }

    @Override
    public void setCaseInsensitive( boolean insensitive )
    {
        // The old value is boxed so the event carries both states.
        Boolean b = caseInsensitive;
        caseInsensitive = insensitive;
        firePropertyChange( "caseInsensitive", b, Boolean.valueOf( insensitive ) );
    }

    @Override
    public List<INamedValue> getNamedValues()
    {
        return namedValues;
    }

    @Override
    public void setNamedValues( List<INamedValue> namedValues )
    {
    	// Old entries lose their listener and manager reference before the swap, so the old list
    	// sends no further events here.
    	if ( this.namedValues != null )
        {
            for ( INamedValue namedValue : this.namedValues )
            {
                namedValue.removePropertyChangeListener( this );
                if ( valueManager != null )
                {
                    valueManager.releaseValue( namedValue );
                }
            }
        }

        Object oldNamedValues = this.namedValues;
        // The given list is stored, not copied; null leaves the instance in its isNull state.
        this.namedValues = namedValues;
        firePropertyChange( "namedValues", oldNamedValues, this.namedValues );

        // New entries are wired only after the event, so listeners see the list change before any
        // entry event.
        if ( this.namedValues != null )
        {
            for ( INamedValue namedValue : this.namedValues )
            {
                namedValue.addPropertyChangeListener( this );
                if ( valueManager != null )
                {
                    valueManager.referenceValue( namedValue );
                }
            }
        }     
    }

    /**
     * Adds the NamedValue to the end of the list.
     * 
     * @param namedValue the new value to add
     */
    @Override
    public void addNamedValue( INamedValue namedValue )
    {
        assert namedValue != null;
        assert namedValue.getValueName() != null;

        if ( namedValues == null )
        {
            namedValues = new ArrayList<>();
        }

        // With duplicates allowed the scan is skipped and entries with the same name pile up.
        // getNamedValue then returns the earliest one.
        INamedValue existingValue = null;
        if (!allowDuplicates)
        {
        	for ( INamedValue nv : namedValues )
            {
                if ( nv.getValueName() != null && ( caseInsensitive ? nv.getValueName().equalsIgnoreCase( namedValue.getValueName() ) : nv.getValueName().equals( namedValue.getValueName() ) ) )
                {
                    existingValue = nv;
                    break;
                }
            }
        }

        // A replaced entry is released and removed, and the new one goes to the end. For example,
        // adding b to [a, b, c] gives [a, c, b].
        if ( existingValue != null )
        {
            existingValue.removePropertyChangeListener( this );
            if ( valueManager != null )
            {
                valueManager.releaseValue( existingValue );
            }
            namedValues.remove( existingValue );
        }

        namedValues.add( namedValue );

        if ( valueManager != null )
        {
            valueManager.referenceValue( namedValue );
        }

        // Index of the entry just appended, e.g. 3 for a list that now holds four entries.
        int atIndex = namedValues.size() - 1;
        firePropertyChange( "namedValues", atIndex, null, namedValue );
        namedValue.addPropertyChangeListener( this );
        // Each add is reported to the manager as an update of this list.
        setUpdated();
    }

    /**
     * Adds the NamedValue to the specific index in the list.
     * @param atIndex the index at which to insert the value
     * @param namedValue the new value to add
     */
    @Override
    public void addNamedValue( int atIndex, INamedValue namedValue )
    {
        assert namedValue != null;
        assert namedValue.getValueName() != null;
        if ( namedValues == null )
        {
            namedValues = new ArrayList<>();
        }

        INamedValue existingValue = null;
        if (!allowDuplicates)
        {
        	for ( INamedValue nv : namedValues )
            {
                if ( nv.getValueName() != null && ( caseInsensitive ? nv.getValueName().equalsIgnoreCase( namedValue.getValueName() ) : nv.getValueName().equals( namedValue.getValueName() ) ) )
                {
                    existingValue = nv;
                    break;
                }
            }
        }

        if ( existingValue != null )
        {
            if ( valueManager != null )
            {
                valueManager.releaseValue( existingValue );
            }
            // Removal happens before the insert, so atIndex counts positions in the shortened
            // list. For example, adding a at 2 to [a, b, c] gives [b, c, a]. An index past the
            // shortened size throws IndexOutOfBoundsException.
            namedValues.remove( existingValue );
            existingValue.removePropertyChangeListener( this );
        }

        namedValues.add( atIndex, namedValue );

        if ( valueManager != null )
        {
            valueManager.referenceValue( namedValue );
        }
        firePropertyChange( "namedValues", atIndex, null, namedValue );
        namedValue.addPropertyChangeListener( this );
        setUpdated();
    }

    @Override
    public void removeNamedValue( INamedValue namedValue )
    {
        assert namedValue != null;
        assert namedValue.getValueName() != null;
        
        if ( namedValues == null ) {
            return;
        }
        // Found by equals, not by name.
        int atIndex = namedValues.indexOf( namedValue );
        if ( atIndex >= 0 )
        {
            namedValues.remove( atIndex );
            if ( valueManager != null )
            {
                valueManager.releaseValue( namedValue );
            }
            // Reported to the manager as an update of this list, as adds are.
            setUpdated();
        }        
        // The event and listener removal run whether or not the entry was in the list.
        firePropertyChange( "namedValues", atIndex, namedValue, null );
        namedValue.removePropertyChangeListener( this );
    }

    @Override
    public INamedValue getNamedValue( String name )
    {
        if ( namedValues == null || name == null ) {
            return null;
        }
        
        // Both sides are lowercased, so "Name" and "NAME" match when case-insensitive.
        if ( this.caseInsensitive )
        {
            name = name.toLowerCase();
        }
        
        for ( INamedValue namedValue : namedValues )
        {
            String valueName = namedValue.getValueName();
            
            if ( this.caseInsensitive )
            {
                valueName = valueName.toLowerCase();
            }
            
            // The first match in list order wins.
            if ( name.equals( valueName ) )
            {
                return namedValue;
            }
        }
        
        return null;
    }
    
    @Override
    public void propertyChange( PropertyChangeEvent evt )
    {
        if ( evt.getSource() instanceof INamedValue )
        {
            // A change inside an entry is passed on as an indexed "namedValues" event with no old
            // value.
            firePropertyChange( "namedValues", namedValues.indexOf( evt.getSource() ), null, evt.getSource() );
        }
    }

    @Override
    public IValue resolve( IValueResolutionContext context )
        throws ValueResolutionFailure, InterruptedException
    {
        // Null or empty lists are returned as they are, without a copy.
        if ( namedValues == null || namedValues.size() == 0 )
        {
            return this;
        }

        List<INamedValue> resolvedValues = new ArrayList<>();
        for ( INamedValue namedValue : namedValues )
        {
            INamedValue resolvedValue = (INamedValue) namedValue.resolve( context );
            resolvedValues.add( resolvedValue );
        }

        // The result is a new instance built from the resolved entries. It keeps this instance's
        // update sequences. The original list is left unchanged.
        NamedValueListValueImpl resolved = new NamedValueListValueImpl( resolvedValues, getCreatedUpdateSeq(), getUpdatedUpdateSeq() );
        resolved.caseInsensitive = caseInsensitive;
        resolved.ordered = ordered;
        resolved.allowDuplicates = allowDuplicates;
        return resolved;
    }

    /**
     * Converts the instance into a Map object.
     * @return a map implementation
     */
    @Override
    public <T extends Serializable> Map<String, T> toMap()
    {
        // Insertion order is not kept. Entries that are neither primitive nor value lists map to
        // null.
        Map<String, T> result = new HashMap<>();
        if (namedValues != null)
        {
	        for ( INamedValue namedValue : namedValues )
	        {
	            Serializable value = null;
	            if ( namedValue.getValue() instanceof IPrimitiveValue )
	            {
	                IPrimitiveValue portableValue = (IPrimitiveValue) namedValue.getValue();
	                value = (T) portableValue.getValue();
	            }
	            else if ( namedValue.getValue() instanceof IValueListValue)
	            {
	                IValueListValue portableValue = (IValueListValue) namedValue.getValue();
	                // A value list maps to its list of values, not to unwrapped primitives.
	                value = (T) portableValue.getValues();
	            }
	            result.put( namedValue.getValueName(), (T) value );
	        }
        }
        return result;
    }
    
    /**
     * Converts the instance from a Map object.
     * @param map the Map description from which to convert.
     * @return an INamedValueListValue implementation.
     */
    public static INamedValueListValue fromMap( java.util.Map<String, ?> map )
    {
        if ( map == null ) {
            return null;
        }
        
        INamedValueListValue result = ValueFactory.makeNamedValueListValue();
        for ( java.util.Map.Entry<String, ?> entry : map.entrySet() )
        {
            result.addNamedValue( ValueFactory.makeNamedValue( entry.getKey().toString(), ValueFactory.makeValue( entry.getValue() ) ) );
        }
        return result;
    }
    
    /**
     * Clears all keys and corresponding values from this Map.
     */
    @Override
    public void clear()
    {
        // Releases and unhooks every entry, then leaves the list null, so isNull becomes true.
        setNamedValues( null );
    }
    
    /**
     * Returns whether this Map contains the specified key.
     * 
     * @param key the key to search for. 
     * @return true if the specified key exists, false otherwise. 
     */
    @Override
    public boolean containsKey( Object key )
    {
        if ( getNamedValue( key.toString() ) != null )
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    
    /**
     * Returns whether this Map contains the specified value.
     * 
     * @param value the value to search for. 
     * @return true if the specified value exists in the Map, false otherwise. 
     */
    @Override
    public boolean containsValue( Object value )
    {
        if ( namedValues != null )
        {
            // The value is converted as put converts it and compared with each entry's value as
            // get returns it, so a value put as a plain object is found.
            Object wanted = TypeSupport.toJavaValue( ValueFactory.makeValue( value ) );
            for ( INamedValue nv : namedValues )
            {
                if ( value == nv.getValue() || Objects.equals( wanted, TypeSupport.toJavaValue( nv.getValue() ) ) )
                {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Returns a new Set containing the named values of this Map.
     * Changes to the returned Set are not reflected in the Map.
     * 
     * @return Set a set of the named values contained in this Map.
     */
    @Override
    public Set entrySet()
    {
        // A HashSet, so list order and entries that are equal are lost.
        Set result = new HashSet();
        if ( namedValues != null )
        {
            for ( INamedValue nv : namedValues )
            {
                result.add( nv );
            }
        }
        return result;
    }
    
    /**
     * Returns the value associated with the key, null if there is no mapping for the specified key.
     * 
     * @param key the key. 
     * @return Object the value or null. 
     */
    @Override
    public Object get( Object key )
    {
        if ( namedValues == null || key == null ) {
            return null;
        }
        INamedValue nv = getNamedValue( key.toString() );
        if ( nv == null || nv.getValue() == null ) {
            return null;
        }
        // With a manager, the manager supplies the object. Without one, primitives are unwrapped
        // and other values come back as IValue.
        if ( valueManager != null )
        {
            return valueManager.getObject( nv.getValue() );
        }
        else if ( nv.getValue() instanceof IPrimitiveValue )
        {
            return ((IPrimitiveValue)nv.getValue()).getValue();
        }
        else
        {
            return nv.getValue();
        }
    }
    
    /**
     * Returns a new Set containing the keys of this Map.
     * Changes to the returned Set are not reflected in the Map.
     * 
     * @return Set a set of the keys contained in this Map.
     */
    @Override
    public Set keySet()
    {
        Set result = new HashSet();
        if ( namedValues != null )
        {
            for ( INamedValue nv : namedValues )
            {
                result.add( nv.getValueName() );
            }
        }
        return result;
    }
    
    /**
     * Associates the specified value with the specified key in this Map. 
     * 
     * @param key the key. 
     * @param value the value. 
     * @return the given value.
     */
    @Override
    public Object put( Object key, Object value )
    {
        // The key is turned into a name with toString.
        IValue iValue = toIValue( value );
        INamedValue nv = ValueFactory.makeNamedValue( key.toString(), iValue );
        
        if ( valueManager != null )
        {
            // The entry is stored in the manager before addNamedValue references it.
            valueManager.storeValue( nv );
        }
        
        addNamedValue( nv );

        // Returns the argument, not the value it replaced.
        return value;
    }
    
    /**
     * Not implemented; the given map is ignored.
     * 
     * @param m the map to duplicate. 
     */
    @Override
    public void putAll( java.util.Map m )
    {
        //TODO NOT YET IMPLEMENTED
    }
    
    /**
     * Removes the mapping for this key from this map if it is present. 
     * 
     * @param key the key. 
     * @return the previous value associated with the key, or null if there was no mapping for the key.
     */
    @Override
    public Object remove( Object key )
    {
        INamedValue nv = getNamedValue( key.toString() );
        if ( nv == null ) {
            return null;
        }
        removeNamedValue( nv );
        // Returns the IValue itself, unlike get, which unwraps it.
        return nv.getValue();
    }
    /**
     * Returns the number of key-value mappings in this map.
     * 
     * @return int the size of the Map. 
     */
    @Override
    public int size()
    {
        // A null list counts as size 0.
        return (namedValues == null ? 0 : namedValues.size());
    }
    
    /**
     * Returns a new Collection containing the values of this Map.
     * Changes to the returned Collection are not reflected in the Map.
     * 
     * @return Collection a collection of the values contained in this map.
     */
    @Override
    public Collection values()
    {
        List result = new ArrayList();
        if ( namedValues != null )
        {
            for ( INamedValue nv : namedValues )
            {
                result.add( nv.getValue() );
            }
        }
        return result;
    }
    
    @Override
    public void dispose()
    {
        if ( namedValues != null && valueManager != null )
        {
	        for ( INamedValue nv : namedValues )
	        {
	            valueManager.releaseValue( nv );
	            nv.removePropertyChangeListener( this );
	        }
	        // The list is cleared only when a manager exists; otherwise the entries stay in place.
	        namedValues = null;
        }
    }
    
    private void setUpdated()
    {
        if ( valueManager != null )
        {
            valueManager.setUpdated( this );
        }
    }

    @Override
    public void refreshValue( IValueManager valueManager )
    {
        // Guards against re-entry when a nested refresh reaches this list again.
        if (!refreshing )
        {
        	if ( namedValues != null )
	        {
	            refreshing = true;
	            try
	            {
	                // Entries are replaced in place and the size does not change, so indexed
	                // iteration holds.
	                for ( int i = 0; i < namedValues.size(); ++i)
	                {
	                	INamedValue existingValue = namedValues.get( i );
	                	IValue updatedValue = valueManager.getUpdatedValue( existingValue );
	                    if ( !(updatedValue instanceof INamedValue ))
	                    {
	                        throw new TestError
	                        (
	                            this, 
	                            "refreshValue", 
	                            "valueTypeError", 
	                            "The updated value is not a NamedValue.  ValueName: {1}, ValueId: {2}, UpdatedValue: {3}", 
	                            existingValue.getValueName(),
	                            existingValue.getValueId(),
	                            updatedValue
	                        );
	                    }
	                    INamedValue updatedNv = (INamedValue)updatedValue;
	                    if ( updatedNv instanceof IRefreshable )
	                    {
	                        IRefreshable refreshable = (IRefreshable)updatedNv;
	                        // Each entry is refreshed before it is put back, so nested lists are
	                        // current on return.
	                        refreshable.refreshValue( valueManager );
	                    }
	                    if ( updatedNv != existingValue )
	                    {
	                        existingValue.removePropertyChangeListener( this );
	                        updatedNv.addPropertyChangeListener( this );
	                    }
	                    namedValues.set( i, updatedNv );
	                }
	            }
	            finally
	            {
	                // Reset even when TestError is thrown, so a later refresh is not blocked.
	                refreshing = false;
	            }
	        }
        }
    }

    private IValue toIValue( Object value )
    {
        if ( valueManager != null )
        {
            return valueManager.makeValue( value );
        }
        else
        {
        	return ValueFactory.makeValue(value);
        }
    }

    @Override
    public String toString()
    {
        StringBuilder valuesBuilder = new StringBuilder( "[" );
        if ( namedValues != null )
        {
	        for ( INamedValue nv : namedValues )
	        {
	        	// The builder starts as "[", so a comma goes in only before the second and later
	        	// entries.
	        	if (valuesBuilder.length() > 1)
	        	{	valuesBuilder.append(','); } 
	            // Ids are printed in hex; for example, 255 prints as "ff".
	            valuesBuilder.append
	            ( 
	                new StringBuilder( "[id: " ).append( nv.getValueId() == null ? "null" : Long.toHexString( nv.getValueId().longValue() ) ).toString()
	            );
	            valuesBuilder.append
	            ( 
	                new StringBuilder( ",entryName: " ).append( nv.getValueName() ).toString()
	            );
	            valuesBuilder.append
	            ( 
	                new StringBuilder( ",entryId: " ).append( nv.getValue() == null || nv.getValue().getValueId() == null ? "null" : Long.toHexString( nv.getValue().getValueId().longValue() ) ).toString()
	            );
	            valuesBuilder.append( ']' );
	        }
        }
        valuesBuilder.append(']');
        
        return new StringBuilder( "NamedValueListValueImpl [ " )
            .append( "valueCount: " ).append( namedValues == null ? "null" : Integer.toString( namedValues.size() ) ).append( ", " )
            .append( "valueId=" ).append( getValueId() == null ? "null" : Long.toHexString( getValueId().longValue() ) ).append( ", " )
            .append( "createdUpdateSeq=" ).append( getCreatedUpdateSeq() ).append( ", " )
            .append( "updatedUpdateSeq=" ).append( getUpdatedUpdateSeq() ).append( ", " )
            .append( "values: " ).append( valuesBuilder ).append( "]" )
            .toString();
    }

    @Override
    public void storeChildValues( IValueManager vm )
    {
        if ( namedValues != null )
        {
        	for ( INamedValue nv : namedValues )
	        {
	                // Only the entries are stored, not the values inside them.
	                vm.storeValue( nv );
	        }
        }
    }

    @Override
    public int getEffectiveUpdateSeq()
    {
        // The result is the largest of this list's own sequence and its entries' sequences. For
        // example, own 5 with entries 3 and 9 gives 9.
        int result = super.getEffectiveUpdateSeq();
        if ( namedValues != null )
        {
            for ( INamedValue nv : namedValues )
            {
                int nvUpdateSeq = nv.getEffectiveUpdateSeq();
                if ( nvUpdateSeq > result )
                {
                    result = nvUpdateSeq;
                }
            }
        }
        return result;
    }

    @Override
    public Object getProxiedObject() {
        return proxiedObject;
    }
    
    @Override
    public boolean isNull()
    {
        // Only a null list counts as null. An empty list is not null.
        if ( namedValues == null )
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    
    @Override
    public boolean isEmpty()
    {
        // values() never returns null, so this is true for both a null list and an empty one.
        if ( values() != null && values().isEmpty() )
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    @Override
    public Object findValue( IValuePath valuePath )
    {
        // With no first element, the path points at this list itself.
        IValuePathElement firstElement = valuePath.getElement( 0 );
        if ( firstElement == null )
        {
            return this; //Return the containing list to perform any filtering/counting etc
        }
        INamedValue namedValue = getNamedValue( firstElement.getElementName() );
        if ( namedValue == null )
        {
            return null;
        }
        else
        {
            // The rest of the path, starting at element 1, is resolved by the matched entry.
            return namedValue.findValue( valuePath.getSubPath( 1 ) );
        }
    }

    @Override
    public void accept( IValueVisitor visitor, IValuePath valuePath )
    {
        // A false from the visitor stops the walk into the entries.
        if ( !( visitor.visit( this, valuePath ) ) )
        {
            return;
        }
        if ( namedValues != null )
        {
            for ( INamedValue namedValue : namedValues )
            {
                IValuePath namedValuePath = null;
                // With no path, the entries are visited with a null path as well.
                if ( valuePath != null )
                {
                    namedValuePath = valuePath.extend( namedValue.getValueName() );
                }
                namedValue.accept( visitor, namedValuePath );
            }
        }
    }

}
