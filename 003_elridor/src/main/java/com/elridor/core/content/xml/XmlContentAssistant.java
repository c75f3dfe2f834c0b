/*
 * Turns XML text into a tree of parameterization items offered for substitution. A StAX reader
 * walks the text once while a stack tracks the open elements. Each start element becomes an item
 * attached to its parent or to the top-level result, and each attribute becomes a candidate child.
 * An element that gains non-blank text is swapped for a candidate in its place. One name map
 * shared across the walk numbers repeated titles. After the walk, every candidate gets a numeric
 * or text value type from its value. Parse errors are printed, and the items built so far are
 * returned.
 */
package com.elridor.core.content.xml;

import com.elridor.core.content.ParameterizationCandidateImpl;
import com.elridor.core.content.ParameterizationTreeItemImpl;
import com.elridor.core.content.api.IContentAssistant;
import com.elridor.core.content.api.IParameterizationCandidate;
import com.elridor.core.content.api.IParameterizationTreeItem;
import com.elridor.core.model.base.api.IValueType;
import com.elridor.core.model.base.java.NumericValueType;
import com.elridor.core.model.base.java.TextValueType;

import java.io.StringReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

public class XmlContentAssistant implements IContentAssistant {

    /**
     * Shared instance, reachable only from this package and from subclasses.
     */
    protected static final XmlContentAssistant INSTANCE = new XmlContentAssistant();

    private static final List<IParameterizationTreeItem> EMPTY = new ArrayList<IParameterizationTreeItem>();


    /**
     * @see com.elridor.core.content.api.IContentAssistant#getParameterizationTree(java.lang.String)
     */
    @Override
    public List<IParameterizationTreeItem> getParameterizationTree(final String text) {
        // Holds only the top-level items; nested ones hang off their parents through child links.
        final List<IParameterizationTreeItem> result = new ArrayList<>();
        final Stack<ParameterizationTreeItemImpl> stack = new Stack<ParameterizationTreeItemImpl>();
        // Maps each item title to every candidate carrying it, in document order; setParameterName
        // reads and grows this map.
        final Map<String, List<IParameterizationCandidate>> candidateNameMap = new HashMap<String, List<IParameterizationCandidate>>();
        try {
            final XMLInputFactory inputFactory = XMLInputFactory.newInstance();
            // Turns off external entity resolution, so references to outside resources are not
            // fetched during the walk.
            inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            final XMLStreamReader streamReader = inputFactory.createXMLStreamReader(new StringReader(text));
            while (streamReader.hasNext()) {
                final int eventType = streamReader.next();
                if (eventType == XMLStreamConstants.START_ELEMENT) {
                    // The offset is the reader's character offset at this event; the length starts
                    // at 0 and is set when the matching end element arrives.
                    ParameterizationTreeItemImpl elementItem = new ParameterizationTreeItemImpl("element", streamReader.getName().toString(),
                                                                                               null, streamReader.getLocation().getCharacterOffset(), 0);
                    // An empty stack means no element is open, so this is a root element and goes
                    // straight into the result list.
                    if (!stack.isEmpty()) {
                        final ParameterizationTreeItemImpl parent = stack.peek();
                        elementItem.setSubstitutionParent(parent);
                        parent.addSubstitutionChild(elementItem);
                    } else {
                        result.add(elementItem);
                    }
                    // Attributes arrive with the start element event, so every attribute candidate
                    // gets the same offset as its element. Each candidate holds the attribute's
                    // value, and setParameterName numbers it if its name repeats.
                    for (int i = 0; i < streamReader.getAttributeCount(); i++) {
                        final ParameterizationCandidateImpl attributeCandidate = new ParameterizationCandidateImpl("attribute",
                                                                                                             streamReader.getAttributeName(i).toString(), streamReader.getAttributeValue(i),
                                                                                                             streamReader.getLocation().getCharacterOffset(), 0);
                        setParameterName(candidateNameMap, attributeCandidate);
                        attributeCandidate.setSubstitutionParent(elementItem);
                        elementItem.addSubstitutionChild(attributeCandidate);
                    }
                    // Pushed after the attributes, so the text and child elements that follow
                    // attach to this element.
                    stack.push(elementItem);
                } else if (eventType == XMLStreamConstants.CHARACTERS || eventType == XMLStreamConstants.CDATA) {
                    // Each text or CDATA chunk is appended, so text split over several events
                    // builds up on the same open item.
                    ParameterizationTreeItemImpl elementItem = stack.peek();
                    elementItem.appendToItemValue(streamReader.getText());
                    // Promotion happens once: after the first non-blank text, the top of the stack
                    // is already a candidate. Whitespace-only text never promotes. In "<a>
                    // <b>5</b></a>", "a" stays an item while "b" becomes a candidate holding "5".
                    if (!(elementItem instanceof ParameterizationCandidateImpl) && elementItem.getItemValue().trim().length() > 0) {
                        elementItem = stack.pop();
                        final ParameterizationCandidateImpl elementCandidate = new ParameterizationCandidateImpl(elementItem);
                        // The candidate takes the item's stack slot, so later text appends to it
                        // and the end element pops it.
                        stack.push(elementCandidate);
                        setParameterName(candidateNameMap, elementCandidate);
                        // Swaps the candidate in where the item was: in the result list for a
                        // root, otherwise in the parent's child list. In both lists, add places
                        // the candidate at the end rather than in the item's old position.
                        if (elementItem.getParameterizationParent() == null) {
                            result.remove(elementItem);
                            result.add(elementCandidate);
                        } else {
                            elementItem.getParameterizationParent().getParameterizationChidren().remove(elementItem);
                            elementItem.getParameterizationParent().getParameterizationChidren().add(elementCandidate);
                        }
                        elementItem = elementCandidate;
                    }
                } else if (eventType == XMLStreamConstants.END_ELEMENT) {
                    final ParameterizationTreeItemImpl elementItem = stack.pop();
                    // The length is the end event's offset minus the start offset, spanning from
                    // the start tag's reported position to the end tag's.
                    elementItem.setLength(streamReader.getLocation().getCharacterOffset() - elementItem.getOffset());
                } else if ((eventType == XMLStreamConstants.ATTRIBUTE)) {
                    final ParameterizationTreeItemImpl parent = stack.peek();
                    for (int i = 0; i < streamReader.getAttributeCount(); i++) {
                        final ParameterizationCandidateImpl candidate = new ParameterizationCandidateImpl("attribute",
                                                                                                        streamReader.getAttributeName(i).toString(), streamReader.getAttributeType(i),
                                                                                                        streamReader.getLocation().getCharacterOffset(), 0);
                        setParameterName(candidateNameMap, candidate);
                        parent.addSubstitutionChild(candidate);
                    }
                }
            }
        } catch (final Exception ex) {
            // Exceptions are printed, not rethrown, so malformed text yields whatever items were
            // built before the error.
            ex.printStackTrace();
        }
        // Value types are assigned only after the whole walk, when each candidate's text is
        // complete.
        for (final IParameterizationTreeItem treeItem : result) {
            inferValueType(treeItem);
        }
        return result;
    }


    /**
     * Walks depth first from the given item, giving every candidate a value type; plain element
     * items only pass the walk on to their children.
     */
    private void inferValueType(final IParameterizationTreeItem treeItem) {
        if (treeItem instanceof ParameterizationCandidateImpl) {
            final ParameterizationCandidateImpl candidate = (ParameterizationCandidateImpl) treeItem;
            IValueType valueType = null;
            try {
                // parseInt accepts only whole numbers within int range, with an optional sign.
                // "3.5", "12 " or "99999999999" throw NumberFormatException here and end up as
                // text, as do empty and null values.
                final int value = Integer.parseInt(candidate.getItemValue());
                // Precision is at least 4 and at most 20, and the maximum is that many nines: "42"
                // gives 0 to 9999 and "123456" gives 0 to 999999. A negative value gets the same
                // range below zero, so "-42" gives -9999 to 9999.
                final int length = Math.min(20, Math.max(4, candidate.getItemValue().length()));
                final BigDecimal maximum = new BigDecimal("99999999999999999999".substring(0, length));
                valueType = new NumericValueType(length, 0, value < 0 ? maximum.negate() : new BigDecimal(0), maximum);
            } catch (final NumberFormatException ex) {

            }
            if (valueType == null) {
                // Any value that did not parse as an int gets a text type.
                valueType = new TextValueType();
            }
            candidate.setValueType(valueType);
        }
        // An item without a child list ends the recursion here.
        if (treeItem.getParameterizationChidren() != null) {
            for (final IParameterizationTreeItem childItem : treeItem.getParameterizationChidren()) {
                inferValueType(childItem);
            }
        } else {
            return;
        }
    }


    /**
     * Names each candidate after its title and numbers the titles that repeat. The first "id" is
     * named "id"; when a second arrives it becomes "id2" and the first is renamed "id1"; a third
     * becomes "id3". The map lives in getParameterizationTree, so numbering restarts with each
     * call.
     */
    private void setParameterName(final Map<String, List<IParameterizationCandidate>> candidateNameMap,
                                  final ParameterizationCandidateImpl candidate) {
        List<IParameterizationCandidate> candidates = candidateNameMap.get(candidate.getItemTitle());
        if (candidates == null) {
            candidates = new ArrayList<>();
            candidates.add(candidate);
            candidateNameMap.put(candidate.getItemTitle(), candidates);
            candidate.setParameterName(candidate.getItemTitle());
        } else {
            candidates.add(candidate);
            candidate.setParameterName(candidate.getItemTitle() + candidates.size());
            // The first holder is renamed only once, when the title first repeats; later repeats
            // leave earlier names as they are.
            if (candidates.size() == 2) {
                candidates.get(0).setParameterName(candidate.getItemTitle() + "1");
            }
        }
    }

}
