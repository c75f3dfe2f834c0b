/*
 * Builds a screen mapping holding one block with four child mappings (button, link, label,
 * control) and writes it to an XML string with the UI portable classes. It then parses that string
 * back into a new object graph. The checks confirm that the block is found again by name and that
 * its parent link points at the loaded screen. They also check that child order is kept and that
 * each child's own settings survive: the default interaction, the URL, the facet and the facet
 * locator.
 */
package com.elridor.core.model.ui.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.elridor.core.model.ui.api.IUiBlockMapping;
import com.elridor.core.model.ui.api.IUiButtonMapping;
import com.elridor.core.model.ui.api.IUiComponentMapping;
import com.elridor.core.model.ui.api.IUiControlMapping;
import com.elridor.core.model.ui.api.IUiLabelMapping;
import com.elridor.core.model.ui.api.IUiLinkMapping;
import com.elridor.core.model.ui.api.UiFacet;
import com.elridor.core.serialization.api.IPortableClassRegistry;
import com.elridor.core.serialization.api.PortableSerializerFactory;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;

/**
 * A screen mapping with a block of button, link, label and control mappings, saved and loaded
 * through the UI model's portable classes.
 */
public class UiScreenMappingRoundTripTest {

	@Test
	public void screenMappingWithBlockRoundTrips() throws Exception {
		PortableSerializerFactory factory = PortableSerializerFactory.getInstance();
		IPortableClassRegistry registry = factory.makePortableClassRegistry(UiModelPortableClasses.getPortableClasses());
		UiScreenMappingImpl screen = new UiScreenMappingImpl();
		screen.setName("Login");
		UiBlockMappingImpl block = new UiBlockMappingImpl();
		block.setName("main");
		block.setVisibleHeading(true);
		// The block is added to the screen before its children are added to it; only the block is
		// a direct child of the screen.
		screen.addChildComponentMapping(block);
		UiButtonMappingImpl button = new UiButtonMappingImpl();
		button.setName("signIn");
		// The interaction is stored as its name string, so the loaded button is compared against
		// the plain string "action".
		button.setDefaultInteraction(UiInteraction.ACTION.getName());
		block.addChildComponentMapping(button);
		UiLinkMappingImpl link = new UiLinkMappingImpl();
		link.setName("help");
		link.setUrl("http://localhost/help");
		block.addChildComponentMapping(link);
		UiLabelMappingImpl label = new UiLabelMappingImpl();
		label.setName("title");
		block.addChildComponentMapping(label);
		UiControlMappingImpl control = new UiControlMappingImpl();
		control.setName("userName");
		control.setFacet(UiFacet.MESSAGE);
		// Setting the facet does not supply a locator. Locators are stored per facet and are read
		// back with the same facet key.
		control.setFacetLocator(UiFacet.MESSAGE, "//div[@class='error']");
		block.addChildComponentMapping(control);

		// The writer is given the concrete class, and the reader asks for the root by the tag
		// "uiScreen", so both sides must agree on that tag.
		String xml = factory.getXmlSerializer(screen, UiScreenMappingImpl.class, registry).asString();
		UiScreenMappingImpl loaded = factory.getXmlSerializer(DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))), registry).getPortable("uiScreen");

		IUiBlockMapping loadedBlock = (IUiBlockMapping) loaded.getChildComponentMapping("main");
		// assertSame, not assertEquals: the loaded block's parent must be the very screen object
		// that was read, so parent links are restored on load.
		assertSame(loaded, loadedBlock.getParent());
		assertTrue(loadedBlock.hasVisibleHeading());
		List<IUiComponentMapping> children = loadedBlock.getChildComponentMappings();
		// The four children keep insertion order, which is what lets the index-based casts below
		// line up with button, link, label and control.
		assertEquals(4, children.size());
		assertEquals("action", ((IUiButtonMapping) children.get(0)).getDefaultInteraction());
		assertEquals("http://localhost/help", ((IUiLinkMapping) children.get(1)).getUrl());
		assertEquals("title", ((IUiLabelMapping) children.get(2)).getName());
		IUiControlMapping loadedControl = (IUiControlMapping) children.get(3);
		assertEquals(UiFacet.MESSAGE, loadedControl.getFacet());
		// The locator text, with its quotes and brackets, must survive XML escaping unchanged.
		assertEquals("//div[@class='error']", loadedControl.getFacetLocator(UiFacet.MESSAGE));
	}
}
