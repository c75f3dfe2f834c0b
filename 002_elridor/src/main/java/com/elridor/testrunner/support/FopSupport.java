/*
 * Builds XSL-FO documents as W3C DOM trees and renders them to PDF files with Apache FOP. Callers
 * first assemble the tree with the append and create helpers, starting from appendFoRoot on an
 * empty Document and nesting the page master, page sequence, flow, blocks, tables, images and
 * links under it. The small option holders (BlockInfo, FontInfo, AlignInfo, InsetInfo, ImageInfo,
 * CellInfo, LinkInfo) carry optional attributes, and each null field means that attribute is left
 * off. toPdf then sends the finished tree through FOP, with a custom resolver that looks up image
 * sources from classpath icons, bundle or jar URLs, the test artifacts folder or an in-memory byte
 * map.
 */
package com.elridor.testrunner.support;

import com.elridor.core.model.base.api.IResourceUrlProvider;
import com.elridor.core.model.base.api.IRuntimeConfiguration;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.util.Map;
import java.util.logging.Level;

import javax.imageio.stream.MemoryCacheImageInputStream;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;

import org.apache.commons.lang3.StringUtils;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.apps.FopFactoryBuilder;
import org.apache.fop.apps.MimeConstants;
import org.apache.fop.apps.io.ResourceResolverFactory;
import org.apache.xmlgraphics.image.loader.ImageSource;
import org.apache.xmlgraphics.io.Resource;
import org.apache.xmlgraphics.io.ResourceResolver;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class FopSupport {	
	
	public static final String IMAGE_SCHEME = "image:";
	public static final String ARTIFACT_SCHEME = "artifact:";
	public static final String BUNDLERESOURCE_SCHEME = "bundleresource:";
	public static final String JAR_SCHEME = "jar:";
	
	private final static String FO_NS_URL = "http://www.w3.org/1999/XSL/Format"; //$NON-NLS-1$
	
	private static final boolean DEBUG = false;

	/**
	 * Resolves each image through the resolver below, writes the PDF to absolutePath and closes
	 * the file stream in the finally block even when layout fails. imageMap is read only for
	 * "image:" sources, so it may be empty but must not be null when such a source appears.
	 */
	public static void toPdf(final IRuntimeConfiguration runtimeConfiguration, final String testArtifactsPath, final Document foDocument, final String absolutePath, final Map<String, byte[]> imageMap) 
			throws Exception {
		
		FopFactoryBuilder builder = new FopFactoryBuilder(
			new URI(""),
			new ResourceResolver() {
				@Override
				public Resource getResource(URI hrefUri) throws IOException {									
					String hrefIn = hrefUri.toString();
					// A source can hold several candidates joined by ";" (see createImage), for
					// example "icons/a.png;image:x". They are tried from left to right, and the
					// first one that yields a resource is returned.
					for (String href : hrefIn.split(";")) {
						//
						// Convert classpath icons to a resource URL
						//
						if (href.startsWith("icons/") || href.startsWith("images/icons/")) {
							// Relative icon paths are turned into a resource URL by the runtime
							// configuration's provider. When the provider has nothing, the
							// candidate is skipped and the next one is tried.
							IResourceUrlProvider resPro = runtimeConfiguration.getResourceUrlProvider();
							URL srcUrl = resPro.getResourceUrl(href);
							if (srcUrl == null) {
								continue;
							}	
							// The converted URL is checked against the scheme branches below. If
							// it is neither a bundleresource nor a jar URL, no branch matches and
							// the loop moves on.
							href = srcUrl.toExternalForm();
						}

						if (href.startsWith(BUNDLERESOURCE_SCHEME) || href.startsWith(JAR_SCHEME)) {
							//
							// Use a URL
							//
							try {
								URL resourceUrl = new URL(href);
								// The stream is wrapped in a memory-cached image stream and an
								// ImageSource before FOP reads it. If opening or reading fails,
								// the exception is swallowed and the next candidate is tried.
								return new Resource(new ImageSource(new MemoryCacheImageInputStream(resourceUrl.openStream()), href, true).getInputStream());		
							} catch (Exception e) {									
							}
						} else if (href.startsWith(ARTIFACT_SCHEME)) {
							try {
								// The part after "artifact:" is read as a path relative to
								// testArtifactsPath; "artifact:run1/shot.png" opens
								// testArtifactsPath/run1/shot.png. Any failure here returns null
								// at once, so later candidates are not tried.
								File file = new File(testArtifactsPath, href.substring(ARTIFACT_SCHEME.length()));
								return new Resource(new ImageSource(new MemoryCacheImageInputStream(new FileInputStream(file)), href, true).getInputStream());	
							} catch (Exception e) {											
								e.printStackTrace();
								return null;
							}
						} else if (href.startsWith(ARTIFACT_SCHEME)) {
							try {
								File file = new File(testArtifactsPath, href.substring(ARTIFACT_SCHEME.length()));
								return new Resource(new ImageSource(new MemoryCacheImageInputStream(new FileInputStream(file)), href, true).getInputStream());	
							} catch (Exception e) {											
								e.printStackTrace();
								return null;
							}
						} else if (href.startsWith(IMAGE_SCHEME)) {							
							// The lookup uses the whole candidate, prefix included, so map keys
							// must keep the "image:" prefix. A missing key returns null straight
							// away, while a failure while wrapping the bytes falls through to the
							// next candidate.
							byte[] bytes = imageMap.get(href);
							if (bytes == null) {
								return null;
							}
							try {
								return new Resource(new ImageSource(new MemoryCacheImageInputStream(new ByteArrayInputStream(bytes)), href, true).getInputStream());
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					// Reached only when no candidate returned. The default resolver gets the
					// original URI, still joined by ";", not any converted candidate.
					return ResourceResolverFactory.createDefaultResourceResolver().getResource(hrefUri);							
				}
				@Override
				public OutputStream getOutputStream(URI uri) throws IOException {
					return null;
				}
			});
		
			
		
		// The factory is built only after the resolver is set, so every external-graphic in this
		// render goes through it.
		final FopFactory fopFactory = builder.build(); 

		final OutputStream out = new BufferedOutputStream(new FileOutputStream(new File(absolutePath)));			
		try {
			// The Fop is bound to the output stream before transforming, so the PDF bytes are
			// written while the SAX events arrive.
			final Fop fop = fopFactory.newFop(MimeConstants.MIME_PDF, out);
			
			FOUserAgent foUserAgent = fop.getUserAgent();
			// A PdfWriterEventListener built with Level.SEVERE is registered on this render's
			// event broadcaster before layout starts.
			foUserAgent.getEventBroadcaster().addEventListener(new PdfWriterEventListener(Level.SEVERE));
						
			final TransformerFactory factory = TransformerFactory.newInstance();			
			// An identity transformer with no stylesheet copies the DOM unchanged into FOP's SAX
			// handler. The tree must already be valid XSL-FO.
			final Transformer transformer = factory.newTransformer(); 
			
			Source src = new DOMSource(foDocument);
			Result res = new SAXResult(fop.getDefaultHandler());
			transformer.transform(src, res);	
		} finally {
			out.close();
		}
	}

	public static void setFontSize(Element itemBlock, String fontSize) {
		itemBlock.setAttribute("font-size", fontSize);
	}

	public static void setColor(Element itemBlock, String color) {
		itemBlock.setAttribute("color", color);
	}

	public static void setIndent(Element itemBlock, String identValue) {
		itemBlock.setAttribute("margin-left", identValue);
	}

	/**
	 * Only a positive value is written: 5 gives margin-left="5mm", while 0 or a negative value
	 * leaves any existing margin as it is.
	 */
	public static void setIndentMm(Element testItemDetailBlock, int indentMm) {
		if (indentMm > 0) {
			testItemDetailBlock.setAttribute("margin-left", indentMm + "mm");
		}
	}

	/**
	 * Takes the Document itself, because the other append helpers need a node that has an owner
	 * document. A Document has no owner document, so those helpers cannot start the tree.
	 */
	public static Element appendFoRoot(final Document toNode) {
		Element result = toNode.createElementNS(FO_NS_URL, "fo:root"); //$NON-NLS-1$
		toNode.appendChild(result);
		return result;
	}

	public static Element appendMasterLayoutSet(final Node toNode) {
		Element result = toNode.getOwnerDocument().createElementNS(FO_NS_URL, "fo:layout-master-set"); //$NON-NLS-1$
		toNode.appendChild(result);
		return result;
	}

	/**
	 * A fixed A4 portrait page of 21.0cm by 29.7cm with 2cm margins on every side. Its master-name
	 * is what appendPageSequence copies into master-reference.
	 */
	public static Element appendSimplePageMasterA4Portrait(final Node toNode) {
		Element result = toNode.getOwnerDocument().createElementNS(FO_NS_URL, "fo:simple-page-master"); //$NON-NLS-1$
		result.setAttribute("master-name", "A4-portrait"); //$NON-NLS-1$ //$NON-NLS-2$
		result.setAttribute("page-height", "29.7cm"); //$NON-NLS-1$ //$NON-NLS-2$
		result.setAttribute("page-width", "21.0cm"); //$NON-NLS-1$ //$NON-NLS-2$
		result.setAttribute("margin", "2cm"); //$NON-NLS-1$ //$NON-NLS-2$
		toNode.appendChild(result);
		return result;
	}

	/**
	 * masterReference is the page master element, not a name. Its master-name attribute is copied,
	 * so passing the element from appendSimplePageMasterA4Portrait gives
	 * master-reference="A4-portrait". When it is null, no reference is set.
	 */
	public static Element appendPageSequence(final Node toNode, final Element masterReference) {
		Element result = toNode.getOwnerDocument().createElementNS(FO_NS_URL, "fo:page-sequence"); //$NON-NLS-1$
		
		if (masterReference != null) {
			result.setAttribute("master-reference", masterReference.getAttribute("master-name")); //$NON-NLS-1$
		}
		toNode.appendChild(result);
		return result;
	}

	public static Element appendRegionBody(final Node toNode) {
		Element result = toNode.getOwnerDocument().createElementNS(FO_NS_URL, "fo:region-body"); //$NON-NLS-1$
		toNode.appendChild(result);
		return result;
	}

	public static Element appendFlow(final Node toNode, final String flowName) {
		Element result = toNode.getOwnerDocument().createElementNS(FO_NS_URL, "fo:flow"); //$NON-NLS-1$
		if (flowName != null) {
			result.setAttribute("flow-name", flowName); //$NON-NLS-1$
		}
		toNode.appendChild(result);
		return result;
	}


	/**
	 * Creates a block with no styling and appends it to toNode. A null text gives an empty block.
	 */
	public static Element appendBlock(final Node toNode, final String text) {
		Element result = toNode.getOwnerDocument().createElementNS(FO_NS_URL, "fo:block"); //$NON-NLS-1$
		if (text != null) {
			result.appendChild(toNode.getOwnerDocument().createTextNode(text));
		}
		toNode.appendChild(result);
		return result;			
	}
	
	/**
	 * Font attributes for a block, where each null field means that attribute is not written. The
	 * fluent setters change this same instance and return it, so chained calls build one object.
	 */
	public static class FontInfo {
		
		public String size;
		public String colour;
		public String family;
		
		public FontInfo(String size) {
			this.size = size;
		}
		
		public FontInfo(String size, String colour) {
			this.size = size;
			this.colour = colour;
		}
		
		public FontInfo(String size, String colour, String family) {
			this.size = size;
			this.colour = colour;
			this.family = family;
		}
		
		public FontInfo size(String value) {
			this.size = value;
			return this;
		}
		
		public FontInfo colour(String value) {
			this.colour = value;
			return this;
		}
		
		public FontInfo family(String value) {
			this.family = value;
			return this;
		}
	}

	/**
	 * Alignment choices whose enum constant names are written as the attribute values, such as
	 * text-align="start". In createBlock, the vertical value middle goes to vertical-align and the
	 * other vertical values go to display-align.
	 */
	public static class AlignInfo {
			
		public static enum VerticalAlign {before,after,center,middle};
		public static enum HorizontalAlign {start,center,end};
			
		public HorizontalAlign horizontal;
		public VerticalAlign vertical;
		
		public AlignInfo(HorizontalAlign horizontal) {
			this.horizontal = horizontal;
		}
		
		public AlignInfo(VerticalAlign vertical) {
			this.vertical = vertical;
		}
		
		public AlignInfo(HorizontalAlign horizontal, VerticalAlign vertical) {
			this.horizontal = horizontal;
			this.vertical = vertical;
		}
	}
	
	/**
	 * Shared static instances with public mutable fields. Calling a fluent setter on either one
	 * changes it for every later user, so copy it before adjusting.
	 */
	public static final BlockInfo BI_CENTER = new BlockInfo(new AlignInfo(AlignInfo.VerticalAlign.center));
	/**
	 * Built through the fluent fontInfo setter. It gets display-align="center" plus
	 * font-size="10pt" when passed to createBlock.
	 */
	public static final BlockInfo BI_CENTER_10PT = new BlockInfo(new AlignInfo(AlignInfo.VerticalAlign.center)).fontInfo(new FontInfo("10pt"));
	
	/**
	 * Bundles the alignment, font and margin options for the createBlock and appendBlock variants.
	 * Any part may be null, and a null part is skipped.
	 */
	public static class BlockInfo {
		public AlignInfo alignInfo;
		public FontInfo fontInfo;
		public InsetInfo marginInfo;
		
		public BlockInfo(AlignInfo alignInfo) {
			this.alignInfo = alignInfo;
		}
		
		public BlockInfo(FontInfo fontInfo) {
			this.fontInfo = fontInfo;
		}
		
		public BlockInfo(AlignInfo alignInfo, FontInfo fontInfo) {
			this.alignInfo = alignInfo;
			this.fontInfo = fontInfo;
		}
		
		public BlockInfo(AlignInfo alignInfo, FontInfo fontInfo, InsetInfo marginInfo) {
			this.alignInfo = alignInfo;
			this.fontInfo = fontInfo;
			this.marginInfo = marginInfo;
		}
		
		public BlockInfo alignInfo(AlignInfo alignInfo) {
			this.alignInfo = alignInfo;
			return this;
		}
		
		public BlockInfo marginInfo(InsetInfo marginInfo) {
			this.marginInfo = marginInfo;
			return this;
		}
		
		public BlockInfo fontInfo(FontInfo fontInfo) {
			this.fontInfo = fontInfo;
			return this;
		}
	}
	
	public static Element createBlock(Document doc, String text) {
		return createBlock(doc, null, null, text);
	}

	public static Element createBlock(Document doc, ImageInfo imageInfo, String text) {
		return createBlock(doc, null, imageInfo, text);
	}

	public static Element createBlock(Document doc, BlockInfo blockInfo, ImageInfo imageInfo, String text) {
		return createBlock(doc, blockInfo, imageInfo, text, null, null);
	}
	
	/**
	 * Builds a detached block that the caller must append itself. Attributes come only from the
	 * non-null parts of blockInfo. Child order is the image first, then either a basic-link that
	 * wraps the text or the text alone, so the image is never inside the link.
	 */
	public static Element createBlock(final Document doc, BlockInfo blockInfo, ImageInfo imageInfo, String text, String blockId, LinkInfo linkInfo) {			
		
		Element result = doc.createElementNS(FO_NS_URL, "fo:block"); //$NON-NLS-1$
		if (blockId != null) {
			result.setAttribute("id", blockId); //$NON-NLS-1$
		}
		// middle is sent to vertical-align, and before, after and center are sent to
		// display-align. With BI_CENTER the result is display-align="center".
		if (blockInfo != null && blockInfo.alignInfo != null && blockInfo.alignInfo.vertical != null) {
			if (blockInfo.alignInfo.vertical == AlignInfo.VerticalAlign.middle) {
				result.setAttribute("vertical-align", blockInfo.alignInfo.vertical.name()); //$NON-NLS-1$	
			} else {
				result.setAttribute("display-align", blockInfo.alignInfo.vertical.name()); //$NON-NLS-1$				
			}
		}
		if (blockInfo != null && blockInfo.alignInfo != null && blockInfo.alignInfo.horizontal != null) {
			result.setAttribute("text-align", blockInfo.alignInfo.horizontal.name()); //$NON-NLS-1$
		}
		
		// Kept in a local because it also gives the default image size below. When it is null, the
		// image keeps whatever size it already has.
		String fontSize = (blockInfo != null && blockInfo.fontInfo != null && blockInfo.fontInfo.size != null) ? blockInfo.fontInfo.size : null;
		if (fontSize != null) {
			result.setAttribute("font-size",  fontSize); //$NON-NLS-1$
		}
		if (blockInfo != null && blockInfo.fontInfo != null && blockInfo.fontInfo.family != null) {
			result.setAttribute("font-family",  blockInfo.fontInfo.family); //$NON-NLS-1$
		}
		if (blockInfo != null && blockInfo.fontInfo != null && blockInfo.fontInfo.colour != null) {
			result.setAttribute("color",  blockInfo.fontInfo.colour); //$NON-NLS-1$
		}
		if (blockInfo != null) {
			setMargins(result, blockInfo.marginInfo);
		}
										
		if (imageInfo != null) {	
			// Changes the caller's ImageInfo in place. With fontSize "10pt" and no width, the
			// image gets width "10pt", and a reused ImageInfo keeps that value afterwards.
			if (imageInfo.width == null) {
				if (fontSize != null) {
					imageInfo.width = fontSize;
				}
			}
			if (imageInfo.height == null) {
				if (fontSize != null) {
					imageInfo.height = fontSize;
				}
			}
			appendImage(result, imageInfo);
		}

		Element textContainer = result;
		if (linkInfo != null) {
			final Element basicLink = doc.createElementNS(FO_NS_URL, "fo:basic-link"); //$NON-NLS-1$
			// LinkInfo decided at construction whether the destination is internal or external, so
			// only one of the two destination attributes is set.
			if (linkInfo.internal) {
				basicLink.setAttribute("internal-destination", linkInfo.destination); //$NON-NLS-1$
			} else {
				basicLink.setAttribute("external-destination", linkInfo.destination); //$NON-NLS-1$
			}

			if (linkInfo.color != null) {
				basicLink.setAttribute("color", linkInfo.color); //$NON-NLS-1$
			}
			result.appendChild(basicLink);
			textContainer = basicLink;
		}

		if (text != null) {
			if (imageInfo != null) {
				// A leading space separates the text from the image that comes before it. The text
				// node goes into the link when there is one, otherwise into the block.
				text = " " + text; //$NON-NLS-1$
			}
			textContainer.appendChild(doc.createTextNode(text));
		}

		return result;			
	}

	/**
	 * Top-level heading block with a fixed 24pt Arial style and 2cm above, 1cm below. It has no
	 * image option, unlike the H2 and H3 variants.
	 */
	public static Element appendBlockH1(final Node toNode, final String text) {
		Element result = toNode.getOwnerDocument().createElementNS(FO_NS_URL, "fo:block"); //$NON-NLS-1$
		result.setAttribute("font-size", "24pt"); //$NON-NLS-1$ //$NON-NLS-2$
		result.setAttribute("font-family", "arial,sans-serif"); //$NON-NLS-1$ //$NON-NLS-2$
		result.setAttribute("margin-top", "2cm"); //$NON-NLS-1$ //$NON-NLS-2$
		result.setAttribute("margin-bottom", "1cm"); //$NON-NLS-1$ //$NON-NLS-2$
		if (text != null) {
			result.appendChild(toNode.getOwnerDocument().createTextNode(text));
		}
		toNode.appendChild(result);
		return result;			
	}

	/**
	 * Second-level heading: 12pt, with a 1mm solid bottom rule in the accent colour. An image
	 * missing either dimension is given 12pt for it, which changes the caller's ImageInfo.
	 */
	public static Element appendBlockH2(final Node toNode, final ImageInfo imageInfo, final String text) {
		Element result = toNode.getOwnerDocument().createElementNS(FO_NS_URL, "fo:block"); //$NON-NLS-1$
		result.setAttribute("font-size", "12pt"); //$NON-NLS-1$ //$NON-NLS-2$
		result.setAttribute("font-family", "arial,sans-serif"); //$NON-NLS-1$ //$NON-NLS-2$
		result.setAttribute("margin-top", "1cm"); //$NON-NLS-1$ //$NON-NLS-2$
		result.setAttribute("margin-bottom", "0.5cm"); //$NON-NLS-1$ //$NON-NLS-2$
		result.setAttribute("border-bottom", "1mm"); //$NON-NLS-1$ //$NON-NLS-2$
		result.setAttribute("border-bottom-style", "solid"); //$NON-NLS-1$ //$NON-NLS-2$
		result.setAttribute("border-bottom-color", "#b3008e"); //$NON-NLS-1$ //$NON-NLS-2$
		if (imageInfo != null) {				
			if (imageInfo.height == null) {
				imageInfo.height = "12pt";
			}
			if (imageInfo.width == null) {
				imageInfo.width = "12pt";
			}
			appendImage(result, imageInfo);
		}
		if (text != null) {
			String text2 = text;
			if (imageInfo != null) {
				text2 = " " + text2; //$NON-NLS-1$
			}
			result.appendChild(toNode.getOwnerDocument().createTextNode(text2));
		}
		toNode.appendChild(result);
		return result;			
	}

	/**
	 * Third-level heading: 10pt in the accent colour, with no rule. Missing image dimensions
	 * default to 10pt in the caller's ImageInfo.
	 */
	public static Element appendBlockH3(final Node toNode, final ImageInfo imageInfo, final String text) {
		Element result = toNode.getOwnerDocument().createElementNS(FO_NS_URL, "fo:block"); //$NON-NLS-1$
		result.setAttribute("font-size", "10pt"); //$NON-NLS-1$ //$NON-NLS-2$
		result.setAttribute("font-family", "arial,sans-serif"); //$NON-NLS-1$ //$NON-NLS-2$
		result.setAttribute("margin-top", "0.5cm"); //$NON-NLS-1$ //$NON-NLS-2$
		result.setAttribute("margin-bottom", "0.25cm"); //$NON-NLS-1$ //$NON-NLS-2$
		result.setAttribute("color", "#b3008e"); //$NON-NLS-1$ //$NON-NLS-2$
		if (imageInfo != null) {		
			if (imageInfo.height == null) {
				imageInfo.height = "10pt";
			}
			if (imageInfo.width == null) {
				imageInfo.width = "10pt";
			}
			appendImage(result, imageInfo);
		}
		if (text != null) {
			String text2 = text;
			if (imageInfo != null) {
				text2 = " " + text2; //$NON-NLS-1$
			}
			result.appendChild(toNode.getOwnerDocument().createTextNode(text2));
		}
		toNode.appendChild(result);
		return result;			
	}

		
	
	/**
	 * Unlike createBlock, this variant always writes a font size and family, using 10pt and
	 * "arial,sans-serif" when blockInfo gives none. It also ignores alignInfo, and appends the
	 * block to toNode.
	 */
	public static Element appendBlock(final Node toNode, final BlockInfo blockInfo, final ImageInfo imageInfo, final String text) {
		String fontSize = (blockInfo != null && blockInfo.fontInfo != null && blockInfo.fontInfo.size != null) ? blockInfo.fontInfo.size : "10pt";
		Element result = toNode.getOwnerDocument().createElementNS(FO_NS_URL, "fo:block"); //$NON-NLS-1$
		result.setAttribute("font-size", fontSize); //$NON-NLS-1$
		result.setAttribute("font-family", (blockInfo != null && blockInfo.fontInfo != null && blockInfo.fontInfo.family != null) ? blockInfo.fontInfo.family : "arial,sans-serif"); //$NON-NLS-1$ //$NON-NLS-2$
		if (blockInfo != null && blockInfo.fontInfo != null && blockInfo.fontInfo.colour != null) {			
			result.setAttribute("color", blockInfo.fontInfo.colour); //$NON-NLS-1$
		}
		if (blockInfo != null) {
			setMargins(result, blockInfo.marginInfo);
		}		

		if (imageInfo != null) {		
			// The image takes the block's font size for any missing dimension and "middle" for a
			// missing displayAlign. createImage writes that as vertical-align, so the icon lines
			// up with the text. These defaults are stored back into the caller's ImageInfo.
			if (imageInfo.height == null) {
				imageInfo.height = fontSize;
			}
			if (imageInfo.width == null) {
				imageInfo.width = fontSize;
			}
			if (imageInfo.displayAlign == null) {
				imageInfo.displayAlign = "middle"; //$NON-NLS-1$
			}
			appendImage(result, imageInfo);
		}
		if (text != null) {
			String text2 = text;
			if (imageInfo != null) {
				text2 = " " + text2; //$NON-NLS-1$
			}
			result.appendChild(toNode.getOwnerDocument().createTextNode(text2));
		}
		toNode.appendChild(result);
		return result;			
	}

	/**
	 * Copies only the non-null sides, so one InsetInfo with only top set changes margin-top alone
	 * and leaves the other margins as they are. A null marginInfo does nothing.
	 */
	public static void setMargins(Element result, InsetInfo marginInfo) {
		if (marginInfo == null) {
			return;
		}
		if (marginInfo.top != null) {
			result.setAttribute("margin-top", marginInfo.top); //$NON-NLS-1$
		}
		if (marginInfo.bottom != null) {
			result.setAttribute("margin-bottom", marginInfo.bottom); //$NON-NLS-1$
		}
		if (marginInfo.left != null) {
			result.setAttribute("margin-left", marginInfo.left); //$NON-NLS-1$
		}
		if (marginInfo.right != null) {
			result.setAttribute("margin-right", marginInfo.right); //$NON-NLS-1$
		}
	}
	
	/**
	 * Same rule as setMargins but for padding attributes. It is used on graphics by createImage
	 * and on table cells.
	 */
	public static void setPadding(Element result, InsetInfo paddingInfo) {
		if (paddingInfo == null) {
			return;
		}
		if (paddingInfo.top != null) {
			result.setAttribute("padding-top", paddingInfo.top); //$NON-NLS-1$
		}
		if (paddingInfo.bottom != null) {
			result.setAttribute("padding-bottom", paddingInfo.bottom); //$NON-NLS-1$
		}
		if (paddingInfo.left != null) {
			result.setAttribute("padding-left", paddingInfo.left); //$NON-NLS-1$
		}
		if (paddingInfo.right != null) {
			result.setAttribute("padding-right", paddingInfo.right); //$NON-NLS-1$
		}
	}
	
	/**
	 * Uses toNode's owner document to create the graphic, so toNode must be a node that belongs to
	 * a document.
	 */
	public static Element appendImage(final Node toNode, final ImageInfo imageInfo) {
		
		final Element graphic = createImage(toNode.getOwnerDocument(), imageInfo);
		if (toNode != null) {
			toNode.appendChild(graphic);
		}
		return graphic;
	}
	
	/**
	 * src must be non-null. Its entries are joined with ";" into one attribute, for example
	 * {"icons/a.png", "image:x"} becomes "icons/a.png;image:x", which the resolver in toPdf splits
	 * again and tries in order.
	 */
	public static Element createImage(final Document doc, final ImageInfo imageInfo) {
		Element graphic = doc.createElementNS(FO_NS_URL, "fo:external-graphic"); //$NON-NLS-1$
		StringBuilder srcBuilder = new StringBuilder();
		for (String s : imageInfo.src) {
			if (srcBuilder.length() > 0) {
				srcBuilder.append(";");
			}
			srcBuilder.append(s);
		}
		graphic.setAttribute("src",  srcBuilder.toString()); //$NON-NLS-1$
		// When either dimension is given, the image is scaled non-uniformly to fit. width goes to
		// content-width and height goes to the graphic's height, so the two can stretch the image
		// independently.
		if (imageInfo.width != null || imageInfo.height != null) {
			graphic.setAttribute("content-height", "scale-to-fit"); //$NON-NLS-1$ //$NON-NLS-2$
			graphic.setAttribute("scaling", "non-uniform"); //$NON-NLS-1$
			if (imageInfo.width != null) {
				graphic.setAttribute("content-width", imageInfo.width); //$NON-NLS-1$
			}
			if (imageInfo.height != null) {
				graphic.setAttribute("height", imageInfo.height); //$NON-NLS-1$
			}
		}
		if (imageInfo.textAlign != null) {
			graphic.setAttribute("text-align", imageInfo.textAlign); //$NON-NLS-1$		
		}
		if (imageInfo.displayAlign != null) {
			graphic.setAttribute("vertical-align", imageInfo.displayAlign); //$NON-NLS-1$
		}
		setPadding(graphic, imageInfo.paddingInfo);
		return graphic;
	}

	/**
	 * Returns a detached table for the caller to place, unlike appendTable.
	 */
	public static Element createTable(final Document doc) {
		Element result = doc.createElementNS(FO_NS_URL, "fo:table"); //$NON-NLS-1$
		return result;
	}
	
	public static Element appendTable(final Node toNode) {
		Element result = toNode.getOwnerDocument().createElementNS(FO_NS_URL, "fo:table"); //$NON-NLS-1$
		toNode.appendChild(result);
		return result;
	}

	/**
	 * StringUtils.isEmpty treats both null and "" as empty, so either one gives an indent of "0".
	 * Writing it explicitly means the table does not take its indent from its parent.
	 */
	public static Element appendTable(final Node toNode, final String startIndent, final String endIndent) {
		Element result = toNode.getOwnerDocument().createElementNS(FO_NS_URL, "fo:table"); //$NON-NLS-1$
		if (!StringUtils.isEmpty(startIndent)) {
			result.setAttribute("start-indent", startIndent); //$NON-NLS-1$
		} else {
			result.setAttribute("start-indent", "0"); //$NON-NLS-1$
		}							
		if (!StringUtils.isEmpty(endIndent)) {
			result.setAttribute("end-indent", endIndent); //$NON-NLS-1$
		} else {
			result.setAttribute("end-indent", "0"); //$NON-NLS-1$
		}	
		toNode.appendChild(result);
		return result;
	}

	public static Element appendTableBody(final Node toNode) {
		Element result = toNode.getOwnerDocument().createElementNS(FO_NS_URL, "fo:table-body"); //$NON-NLS-1$
		toNode.appendChild(result);
		return result;
	}

	/**
	 * Only null falls back to "0" here. An empty string is written as an empty attribute, unlike
	 * appendTable.
	 */
	public static Element appendTableBody(final Node toNode, final String startIndent, final String endIndent) {
		Element result = toNode.getOwnerDocument().createElementNS(FO_NS_URL, "fo:table-body"); //$NON-NLS-1$
		result.setAttribute("start-indent", startIndent != null ? startIndent : "0"); //$NON-NLS-1$
		result.setAttribute("end-indent", endIndent != null ? endIndent : "0"); //$NON-NLS-1$
		toNode.appendChild(result);
		return result;
	}

	/**
	 * Wraps each given block in its own cell, and every cell is centred vertically. The blocks are
	 * moved into the row, so they should not already be placed elsewhere.
	 */
	public static Element appendTableRow(final Node toNode, final Element... cellBlocks) {
		Element result = toNode.getOwnerDocument().createElementNS(FO_NS_URL, "fo:table-row"); //$NON-NLS-1$
		toNode.appendChild(result);
		for (Element cellBlock : cellBlocks) {						
			Element cell = toNode.getOwnerDocument().createElementNS(FO_NS_URL, "fo:table-cell"); //$NON-NLS-1$
			cell.setAttribute("display-align", "center"); //$NON-NLS-1$
			cell.appendChild(cellBlock);
			result.appendChild(cell);
		}
		return result;
	}
	/**
	 * Per-cell options for the CellInfo row overload. span stays 0 unless it is set, and
	 * displayAlign and padding stay null when unused.
	 */
	public static class CellInfo {
		public Element cellBlock;
		public int span;
		public String displayAlign;
		public InsetInfo padding;
		public CellInfo(Element cellBlock) {
			this.cellBlock = cellBlock;
		}
		public CellInfo(Element cellBlock, int span) {
			this.cellBlock = cellBlock;
			this.span = span;
		}							
		public CellInfo(Element cellBlock, String displayAlign) {
			this.cellBlock = cellBlock;
			this.displayAlign = displayAlign;
		}
		public CellInfo padding(final InsetInfo value) {
			this.padding = value;
			return this;
		}
	}
	/**
	 * number-columns-spanned is written only for spans greater than 1, so a span of 0 or 1 gives a
	 * single-column cell. Unlike the Element overload, no display-align is set unless displayAlign
	 * is given.
	 */
	public static Element appendTableRow(final Node toNode, final CellInfo... cellInfos) {
		Element result = toNode.getOwnerDocument().createElementNS(FO_NS_URL, "fo:table-row"); //$NON-NLS-1$
		toNode.appendChild(result);
		for (CellInfo cellInfo : cellInfos) {						
			Element cell = toNode.getOwnerDocument().createElementNS(FO_NS_URL, "fo:table-cell"); //$NON-NLS-1$
			cell.appendChild(cellInfo.cellBlock);
			if (cellInfo.span > 1) {
				cell.setAttribute("number-columns-spanned", Integer.toString(cellInfo.span)); //$NON-NLS-1$
			}
			if (cellInfo.displayAlign != null) {
				cell.setAttribute("display-align", cellInfo.displayAlign); //$NON-NLS-1$
			}
			if (cellInfo.padding != null) {
				setPadding(cell, cellInfo.padding);
			}
			result.appendChild(cell);
		}
		return result;
	}

	/**
	 * Appends one column per width, in order. A null width gives a column with no column-width,
	 * for example widths ("3cm", null) give a fixed column followed by an unsized one.
	 */
	public static void appendTableColumns(final Node toNode, final String... widths) {
		for (String width : widths) {
			Element column = toNode.getOwnerDocument().createElementNS(FO_NS_URL, "fo:table-column"); //$NON-NLS-1$
			if (width != null) {
				column.setAttribute("column-width", width); //$NON-NLS-1$
			}
			toNode.appendChild(column);
		}
	}
	/**
	 * Image options read by createImage. src lists the candidate sources in the order the resolver
	 * tries them. Block and heading helpers may fill in a null width, height or displayAlign on
	 * this instance.
	 */
	public static class ImageInfo {
		public String[] src;
		public String width;
		public String height;
		public String textAlign;
		public String displayAlign;
		public InsetInfo paddingInfo;
		
		public ImageInfo(String[] src, String width, String height) {
			this.src = src;
			this.width = width;
			this.height = height;
		}
		
		public ImageInfo displayAlign(String value) {
			this.displayAlign = value;
			return this;
		}
		
		public ImageInfo(String[] src) {
			this.src = src;
		}

		public ImageInfo(String src) {
			this.src = new String[] {src};
		}
		
		public ImageInfo(String src, String width, String height) {
			this.src = new String[] {src};
			this.width = width;
			this.height = height;
		}

		/**
		 * The InsetInfo passed as marginInfo is stored as paddingInfo and written as padding on
		 * the graphic.
		 */
		public ImageInfo(String src, String width, String height, InsetInfo marginInfo) {
			this.src = new String[] {src};
			this.width = width;
			this.height = height;
			this.paddingInfo = marginInfo;
		}

		public ImageInfo(String src, String width, String height, String textAlign, String displayAlign) {
			this.src = new String[] {src};
			this.width = width;
			this.height = height;
			this.textAlign = textAlign;
			this.displayAlign = displayAlign;
		}
		
		public ImageInfo(String[] src, String width, String height, String textAlign, String displayAlign) {
			this.src = src;
			this.width = width;
			this.height = height;
			this.textAlign = textAlign;
			this.displayAlign = displayAlign;
		}
	}
	
	public static class InsetInfo {
		public String top;
		public String bottom;
		public String left;
		public String right;

		/**
		 * Applies one value to all four sides.
		 */
		public InsetInfo(String size) {
			this.top = size;
			this.bottom = size;
			this.left = size;
			this.right = size;
		}

		/**
		 * width fills left and right, and height fills top and bottom, so InsetInfo("2mm", "1mm")
		 * gives 2mm at the sides and 1mm above and below.
		 */
		public InsetInfo(String width, String height) {
			this.top = height;
			this.bottom = height;
			this.left = width;
			this.right = width;
		}

		public InsetInfo(String top, String bottom, String left, String right) {
			this.top = top;
			this.bottom = bottom;
			this.left = left;
			this.right = right;
		}
	}
	
	/**
	 * Link target for createBlock. internal is worked out once in the constructor from
	 * destination's prefix.
	 */
	public static class LinkInfo {
		public boolean internal;
		public String destination;
		public String color;
		public LinkInfo(String destination) {
			this(destination, null);
		}
		public LinkInfo(String destination, String color) {
			this.destination = destination;
			this.color = color;
			this.internal = (!this.destination.startsWith("http://") && !this.destination.startsWith("https://"));
		}
	}

	/**
	 * Unlike LinkInfo, the caller chooses internal or external explicitly, and the link is
	 * appended to toParent with text as its only child.
	 */
	public static Element appendLink(Element toParent, boolean external, final String href, final String text) {
		
		final Document ownerDocument = toParent.getOwnerDocument();
		
		final Element basicLink = ownerDocument.createElementNS(FO_NS_URL, "fo:basic-link"); //$NON-NLS-1$
		basicLink.setAttribute(external ? "external-destination" : "internal-destination", href); //$NON-NLS-1$ //$NON-NLS-2$
		basicLink.appendChild(ownerDocument.createTextNode(text));
		toParent.appendChild(basicLink);
		return basicLink;
	}
}
