/*
 * Reads and writes a device list kept as an XML file whose root holds one element per device, each
 * with named child elements for hardware properties. parseDeviceXML turns each root child into a
 * DeviceInfo built from a map of child texts. addDevice and deleteDevice load the whole document
 * through parseXMLInner, change the root's children, then write it all back through saveDeviceXML.
 * Failures are logged and become an empty list, null or false rather than exceptions. Both parsing
 * paths switch off external general and parameter entities on the SAX builder.
 */
package com.yunos.device;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.xml.sax.InputSource;

/*
 * Parser for parse and save device XML file
 */
public class DeviceParser {
	static Logger log = Logger.getLogger(DeviceParser.class);
	
	/**
	 * Child element names shared by reader and writer, so changing one constant changes both the
	 * tag written by addDevice and the tag looked up by parseDeviceXML.
	 */
	public static final String NAME = "name";
	public static final String TYPE = "type";
	public static final String MANUFACTURER = "manufacturer";
	public static final String SCREEN_SIZE = "screen-size";
	public static final String XDIMENSION = "x-dimension";
	public static final String YDIMENSION = "y-dimension";
	public static final String DENSITY = "pixel-density";
	public static final String PORTRAIT = "portrait";
	public static final String LANDSCAPE = "landscape";
	public static final String RAMSIZE = "ramsize";
	public static final String INTERNAL_STORAGE = "internal-storage";
	public static final String REMOVABLE_STORAGE = "removable-storage";
	public static final String BACKCAMERA = "backcamera";
	public static final String FRONTCAMERA = "frontcamera";
	public static final String ACCELEROMETER = "accelerometer";
	public static final String GPS = "gps";
	public static final String GYROSCOPE = "gyroscope";
	public static final String PROXIMITY = "proximity";
	public static final String SKIN = "skin";
	public static final String BATTERY = "battery";
	public static final String MAINKEYS = "mainkeys";
	public static final String SENSOR_ORIENTATION = "sensor-orientation";

	/**
	 * With a null filename the bundled devices.xml resource next to this class is read instead of
	 * a file. A read or parse failure yields an empty list; an error raised later in the loop
	 * returns only the devices added before it.
	 */
	public  static ArrayList<DeviceInfo> parseDeviceXML(String filename) {
		DeviceInfo deviceInfo = null;
		ArrayList<DeviceInfo> deviceList = new ArrayList<DeviceInfo>();
		try {
			// JDOM parse
			SAXBuilder saxBuilder = new SAXBuilder();
			// do not resolve external entities
			saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			
			InputStream inputStream;
			if (filename == null) { // no file given, parse resource devices.xml
				inputStream = DeviceParser.class.getResourceAsStream("devices.xml");
			} else {
				inputStream = new FileInputStream(new File(filename));
			}
			InputSource inputSource = new InputSource(inputStream);
			Document document = saxBuilder.build(inputSource);
			Element rootElement = document.getRootElement();
			log.debug(rootElement.getName());
		    // getChildren gives only direct child elements, so every child of the root is treated
		    // as one device whatever its tag name.
		    List<Element> elementList = rootElement.getChildren();
		    for (Element element : elementList) {
		    	// A fresh map per device keeps values from one device from leaking into the next.
		    	HashMap<String, String> opts = new HashMap<String,String>();
		    	// A device with no name or type child is skipped, and parsing goes on.
		    	if (element.getChild(NAME) == null) {
		    		log.error("missing device name");
		    		continue;
		    	}
		    	if (element.getChild(TYPE) == null) {
		    		log.debug("missing device type");
		    		continue;
		    	}
		    	// getChild returns null for an absent element, so any missing child below throws a
		    	// NullPointerException, and the catch drops the whole device. Example: a device
		    	// without a gyroscope child is skipped, not added with a blank gyroscope value.
		    	try {
		    	  // The reader takes fewer children than addDevice writes: portrait, landscape,
		    	  // removable-storage and accelerometer are not read into the map.
		    	  opts.put(NAME, element.getChild(NAME).getValue());
		    	  log.debug(element.getChild(NAME).getValue());
		    	  opts.put(TYPE, element.getChild(TYPE).getValue());
		    	  opts.put(MANUFACTURER, element.getChild(MANUFACTURER).getValue());
		    	  opts.put(SCREEN_SIZE, element.getChild(SCREEN_SIZE).getValue());
		    	  opts.put(XDIMENSION, element.getChild(XDIMENSION).getValue());
		    	  opts.put(YDIMENSION, element.getChild(YDIMENSION).getValue());
		    	  opts.put(DENSITY, element.getChild(DENSITY).getValue());
		    	  opts.put(RAMSIZE, element.getChild(RAMSIZE).getValue());
		    	  opts.put(INTERNAL_STORAGE, element.getChild(INTERNAL_STORAGE).getValue());
		    	  opts.put(BACKCAMERA, element.getChild(BACKCAMERA).getValue());
		    	  opts.put(FRONTCAMERA, element.getChild(FRONTCAMERA).getValue());
		    	  opts.put(GPS, element.getChild(GPS).getValue());
		    	  opts.put(GYROSCOPE, element.getChild(GYROSCOPE).getValue());
		    	  opts.put(PROXIMITY, element.getChild(PROXIMITY).getValue());
		    	  opts.put(SKIN, element.getChild(SKIN).getValue());
		    	  opts.put(BATTERY, element.getChild(BATTERY).getValue());
		    	  opts.put(MAINKEYS, element.getChild(MAINKEYS).getValue());
		    	  opts.put(SENSOR_ORIENTATION, element.getChild(SENSOR_ORIENTATION).getValue());
		    	} catch (Exception e) {
		    		log.error(e.getMessage());
		    		continue;
		    	}
				deviceInfo = new DeviceInfo(opts);
				if (deviceInfo != null) {
					deviceList.add(deviceInfo);
				}
			}
		} catch (JDOMException e) {
			log.error(e.getMessage());
		} catch (IOException e) {
			log.error(e.getMessage());
		} catch (Exception e) {
			// Any other exception is logged only at debug level and still returns the list built
			// so far.
			log.debug(e.getMessage());
		}
		
		return deviceList;
	}
	
	/**
	 * Returns false when the file cannot be parsed or saved. It also returns true when no device
	 * matches.
	 */
	public static boolean deleteDevice(String name, String filename) {
		// A null filename, a missing file and a file that fails to parse all come back as null
		// here.
		Document document = parseXMLInner(filename);
		if (document == null) {
			return false;
		}
		
		Element rootElement = document.getRootElement();
	    List<Element> elementList = rootElement.getChildren();
	    log.debug("TOTAL devices: " + elementList.size());
	    // Matches on the id attribute, which addDevice fills from the name. An element without an
	    // id matches no name.
	    for (Element element : elementList) {
	    	log.debug(element.getAttributeValue("id"));
	    	if (name.equals(element.getAttributeValue("id"))) {
	    		log.debug("remove device: " + element.getAttributeValue("id"));
	    		// Only the first element with a matching id is removed; returning straight after
	    		// removal also stops the loop over the JDOM2 live child list it just changed, and
	    		// any later duplicates stay in the file.
	    		rootElement.removeContent(element);
	    		return saveDeviceXML(document, filename);
	    	}
	    }
	    
	    return true;
	}
	
	/**
	 * Appends one device even when a device with the same name already exists. The child order
	 * below is the order written to the file. If the file is missing, a fresh document with a
	 * devices root is written; if it is there but cannot be parsed, it is left as it is and false
	 * is returned.
	 */
	public static boolean addDevice(HashMap<String, String> opts, String filename) {
		try {
			// null here covers both a missing file and an unparseable one; the exists check
			// further down tells them apart.
			Document document = parseXMLInner(filename);
			Element device = new Element("device");
			// The id attribute comes from the name entry and is the key deleteDevice matches on.
			device.setAttribute("id", opts.get("name"));
			device.addContent(new Element(NAME).setText(opts.get(NAME)));
			device.addContent(new Element(TYPE).setText(opts.get(TYPE)));
			device.addContent(new Element(MANUFACTURER).setText(opts.get(MANUFACTURER)));
			device.addContent(new Element(SCREEN_SIZE).setText(opts.get(SCREEN_SIZE)));
			device.addContent(new Element(XDIMENSION).setText(opts.get(XDIMENSION)));
			device.addContent(new Element(YDIMENSION).setText(opts.get(YDIMENSION)));
			device.addContent(new Element(DENSITY).setText(opts.get(DENSITY)));
			device.addContent(new Element(PORTRAIT).setText(opts.get(PORTRAIT)));
			device.addContent(new Element(LANDSCAPE).setText(opts.get(LANDSCAPE)));
			device.addContent(new Element(RAMSIZE).setText(opts.get(RAMSIZE)));
			device.addContent(new Element(INTERNAL_STORAGE).setText(opts.get(INTERNAL_STORAGE)));
			device.addContent(new Element(REMOVABLE_STORAGE).setText(opts.get(REMOVABLE_STORAGE)));
			device.addContent(new Element(BACKCAMERA).setText(opts.get(BACKCAMERA)));
			device.addContent(new Element(FRONTCAMERA).setText(opts.get(FRONTCAMERA)));
			device.addContent(new Element(ACCELEROMETER).setText(opts.get(ACCELEROMETER)));
			device.addContent(new Element(GPS).setText(opts.get(GPS)));
			device.addContent(new Element(GYROSCOPE).setText(opts.get(GYROSCOPE)));
			device.addContent(new Element(PROXIMITY).setText(opts.get(PROXIMITY)));
			device.addContent(new Element(SKIN).setText(opts.get(SKIN)));
			device.addContent(new Element(BATTERY).setText(opts.get(BATTERY)));
			device.addContent(new Element(MAINKEYS).setText(opts.get(MAINKEYS)));
			device.addContent(new Element(SENSOR_ORIENTATION).setText(opts.get(SENSOR_ORIENTATION)));
			// The device element is fully built before the document is checked, so the same
			// element goes into either a new root or the existing one.
			if (document == null) {
				if (new File(filename).exists()) {
					return false;
				}
				document = new Document();
				Element devices = new Element("devices");
			    devices.addContent(device);
			    document.setRootElement(devices);
			}
			else {
				Element rootElement = document.getRootElement();
				rootElement.addContent(device);
			}
			
			if (!saveDeviceXML(document, filename)) {
				return false;
			}
		} catch (Exception e) {
			log.error(e.getMessage());
			return false;
		}
		return true;
	}
	
	/**
	 * Overwrites the file with pretty-printed UTF-8 XML. Errors are printed and logged, and false
	 * is returned.
	 */
	public static boolean saveDeviceXML(Document doc, String filename) {
		log.debug("save " + filename);
		try {
			XMLOutputter xmlopt = new XMLOutputter();
			
			FileOutputStream outStream = new FileOutputStream(filename);
			// Pretty format indents nested elements; the encoding set here is used both for the
			// bytes written and in the XML declaration.
			Format fm = Format.getPrettyFormat();
			fm.setEncoding("UTF-8");
			
			xmlopt.setFormat(fm);
			xmlopt.output(doc, outStream);
			outStream.close();
		} catch (Exception e) {
			e.printStackTrace();
			log.debug(e.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * Loads a file into a JDOM Document with the same entity settings as parseDeviceXML; unlike
	 * it, a null filename gives null instead of the bundled resource, and read or parse errors are
	 * logged and also give null.
	 */
	public static Document parseXMLInner(String filename) {
		try {
			// JDOM parse
			SAXBuilder saxBuilder = new SAXBuilder();
			// do not resolve external entities
			saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			
			InputStream inputStream;
			if (filename == null) {
				return null;
			} else {
				inputStream = new FileInputStream(new File(filename));
			}
			InputSource inputSource = new InputSource(inputStream);
			Document document = saxBuilder.build(inputSource);
			
			return document;
		} catch (JDOMException e) {
			log.error(e.getMessage());
		} catch (IOException e) {
			log.error(e.getMessage());
		} catch (Exception e) {
			log.debug(e.getMessage());
		}
		
		return null;
	}
}
