/*
 * Writes Calendar and Date values as text in one fixed month-name pattern and reads text back as a
 * Calendar. Parsing tries that pattern first and falls back to the runtime's general date cast.
 */
package coldfusion.runtime.xml;

import coldfusion.runtime.Cast;
import coldfusion.util.RB;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;

public class DateHandler extends AbstractHandler {
	/**
	 * The pattern uses the full month name and the default locale and time zone of the JVM, both
	 * when writing and when parsing.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("MMMMM, dd yyyy HH:mm:ss");

	public DateHandler(Registry registry) {
		super(registry);
	}

	public boolean canSerialize(Object obj) {
		return (obj instanceof Calendar) || (obj instanceof Date);
	}

	public void serialize(XMLGenerator generator, Object obj) throws SerializationException {
		// Stays empty only if neither type matches, which canSerialize rules out.
		String dt = "";

		if (obj instanceof Calendar) {
			dt = this.dateFormat.format(((Calendar) obj).getTime());
		} else if (obj instanceof Date) {
			dt = this.dateFormat.format((Date) obj);
		}

		generator.addText(dt);
	}

	public boolean canDeSerialize(String type) {
		return ("DATE".equalsIgnoreCase(type.trim()));
	}

	public Object deserialize(XMLReader reader) throws Handler.XMLParseException {
		java.util.Date instance = null;

		int eventType = reader.getEventType();

		if (XMLStreamConstants.CHARACTERS != eventType) {
			throw new Handler.XMLParseException(RB.getString(this, "DateHandler.InvalidValue"));
		}

		String text = reader.getText();

		// Blank text is rejected before either parse is tried.
		if ((null == text) || (text.trim().length() == 0)) {
			throw new Handler.XMLParseException(RB.getString(this, "DateHandler.InvalidValue"));
		}

		try {
			// Only when both this pattern and the runtime cast below fail is InvalidValue raised.
			instance = this.dateFormat.parse(text.trim());
		} catch (ParseException e1) {
			try {
				instance = Cast._Date(text.trim());
			} catch (Cast.DateStringConversionException e) {
				throw new Handler.XMLParseException(RB.getString(this, "DateHandler.InvalidValue"));
			}
		}

		try {
			// Leaves the reader on the enclosing end element for the calling handler.
			reader.next();
		} catch (XMLStreamException e) {
			throw new Handler.XMLParseException(e);
		}
		// Always returns a Calendar in the default time zone, even when a plain Date was written.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(instance);
		return calendar;
	}

	public String getType() {
		return "DATE";
	}
}
