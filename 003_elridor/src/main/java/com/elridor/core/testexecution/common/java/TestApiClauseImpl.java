/*
 * Holds the metadata of one clause of a test API: its name, display title, occurrence bounds,
 * position, hide flag and the child APIs it permits. It is filled either from a TestApiClause
 * annotation through the second constructor or from a serialized form through fromPortable, and it
 * is written back by toPortable. The portable reader and writer use the same field numbers, names
 * and defaults, so the two must be changed together.
 */
package com.elridor.core.testexecution.common.java;

import com.elridor.core.model.api.api.ITestApiClause;
import com.elridor.core.model.api.api.ITestApiClauseApi;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;
import com.elridor.core.support.java.StringSupport;
import com.elridor.core.testapi.annotations.TestApiClause;
import com.elridor.core.testapi.annotations.TestApiClauseApi;

import java.util.ArrayList;
import java.util.List;

public class TestApiClauseImpl implements ITestApiClause {

    public static final String PORTABLE_TAG = "apiClause";

    private String name;
    private String title;
    
    private int minOccurances;
    private int maxOccurances;
    private int position;
    private boolean hideClause;
    
    private List<ITestApiClauseApi> permittedChildApis;

    public TestApiClauseImpl() { }
    
    /**
     * The testApi argument is not read here. The title comes from
     * StringSupport.firstNotNullOrEmpty over the annotation's title and then its name. Each
     * TestApiClauseApi entry of the annotation is wrapped in a TestApiClauseApiImpl, keeping the
     * annotation's order.
     */
    public TestApiClauseImpl(TestApiImpl testApi, TestApiClause anno) {
        name = anno.name();
        title = StringSupport.firstNotNullOrEmpty(anno.title(), anno.name());

        minOccurances = anno.minOccurances();
        maxOccurances = anno.maxOccurances();
        hideClause = anno.hideClause();
        position = anno.position();
        
        if (anno.permittedChildApis() != null) {
        	permittedChildApis = new ArrayList<ITestApiClauseApi>();
        	for (TestApiClauseApi permittedChildApiAnno : anno.permittedChildApis()) {
        		permittedChildApis.add(new TestApiClauseApiImpl(permittedChildApiAnno));
        	}
        }
        
    }
    
    @Override
    public int getMinOccurances() {
        return minOccurances;
    }

    @Override
    public int getMaxOccurances() {
        return maxOccurances;
    }
    
    @Override
    public int getPosition() {
        return position;
    }
    
    @Override
    public boolean getHideClause() {
        return hideClause;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getTitle() {
        return title;
    }
    
    @Override
    public void setTitle(String title) {
        this.title = title;
    }
    
	/**
	 * Returns the list held by this object itself. It is null when the no-argument constructor was
	 * used and nothing has been deserialized yet.
	 */
	@Override
	public List<ITestApiClauseApi> getPermittedChildApiIds() {
		return permittedChildApis;
	}
	    
    /**
     * Reads each field under the number and name that toPortable writes it with. A missing min or
     * max falls back to 1, and a missing position falls back to -1. The unchecked cast relies on
     * the serializer rebuilding the list elements as ITestApiClauseApi objects. Returns this as
     * the rebuilt object.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Object fromPortable(IPortableSerializer serializer) {
        // Attributes
        name = serializer.getString(1, "name", IPortable.FieldPlacement.AsAttribute, null);
        title = serializer.getString(2, "title", IPortable.FieldPlacement.AsAttribute, null);
        minOccurances = serializer.getInt(3, "min", IPortable.FieldPlacement.AsAttribute, 1);
        maxOccurances = serializer.getInt(4, "max", IPortable.FieldPlacement.AsAttribute, 1);
        position = serializer.getInt(5, "pos", IPortable.FieldPlacement.AsAttribute, -1);
        hideClause = serializer.getBoolean(6, "hide", IPortable.FieldPlacement.AsAttribute, null);
        // Elements
        permittedChildApis = ((List<ITestApiClauseApi>)serializer.getList(10, "permittedChildApis", IPortable.FieldPlacement.AsElement, null));

        return this;
    }
    
    /**
     * Writes the attributes under ids 1 to 6 and the child API list as an element under id 10. The
     * last argument of each call repeats the default that fromPortable uses when reading.
     */
    @Override
    public void toPortable(IPortableSerializer serializer) {
        // Attributes
        serializer.put(name, 1, "name", IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(title, 2, "title", IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(minOccurances, 3, "min", IPortable.FieldPlacement.AsAttribute, 1);
        serializer.put(maxOccurances, 4, "max", IPortable.FieldPlacement.AsAttribute, 1);
        serializer.put(position, 5, "pos", IPortable.FieldPlacement.AsAttribute, -1);        
        serializer.put(hideClause, 6, "hide", IPortable.FieldPlacement.AsAttribute, null);        
        // Elements
        serializer.put(permittedChildApis, 10, "permittedChildApis", IPortable.FieldPlacement.AsElement, null);

    }



}
