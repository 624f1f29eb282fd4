package org.galteza.pdf2;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.galteza.util.IteratorWrapper;

/**
 * A base class representing an element of a {@link Form}. This class cannot
 * be instantiated directly, but is subclassed by the individual field types.
 */
public abstract class FormElement extends PDFDictionary {

	/* style is this object's *explicit* style - set in updateStyle().
	   Use getStyle() if you want the form's default style to be used */

	private PDFStyle style;
	
	/**
	 * Set the parent form.
	 * @see Form
	 */
	void setForm(Form form) {
		put(strings[17], form);
		put(strings[0], form);
	}

	/**
	 * Get the parent <code>Form</code> for this <code>FormElement</code>,
	 * if available.
	 *
	 * @return the Form for this FormElement
	 */
	public Form getForm() {
		return (Form) getDictionary(strings[17]);
	}

	/**
	 * Construct a FormElement - this can only be done by subclasses.
	 */
	FormElement() {
	}

	/**
	 * Copy this <code>FormElement</code>.
	 */
	PDFObject copy() {
		remove(strings[22]); // drop the cached annotation list before copying
		FormElement e = (FormElement) super.copy();
		if (style != null)
			style = new PDFStyle(style);
		return e;
	}

	/**
	 * Get the Annotations associated with this <code>FormElement</code>.
	 *
	 * @return the annotations
	 * @see WidgetAnnotation
	 */
	 public List getAnnotations() {
		if (!containsKey(strings[22])) {
			// Build and cache the list of annotations
			if (containsKey(strings[1])) {
				put(strings[22], getArray(strings[1]));
			} else {
				// the field dictionary may itself be the only annotation
				put(strings[22], new PDFArray(1));
				if (containsKey(strings[27])) {
					if (getName(strings[27]).getValue() == strings[28]) {
						getArray(strings[22]).add(new FormFieldAnnotation(this));
					}
				}
			}
		}
		return new FormElementAnnotationList(this, this, getArray(strings[22]));
	}

	/**
	 * Return the indexed Annotation associated with this FormElement.
	 *
	 * @param index index into the list of PDFAnnotations returned from <code>getAnnotations()</code>
	 *
	 * @return the specified {@link WidgetAnnotation}
	 */
	public WidgetAnnotation getAnnotation(int index) {
		return (WidgetAnnotation)getAnnotations().get(index);
	}

	public abstract String getValue();

	/**
	 * Get a human-readable description of this element, or <code>null</code>
	 * if none is set.
	 */
	public String getDescription() {
		return containsKey(strings[14]) ? getString(strings[14]).getText(Encoding.DEFAULT) : null;
	}

	/**
	 * Set a human-readable description of this form element, or remove it
	 * if <code>null</code>.
	 */
	public void setDescription(String desc) {
		if (desc == null)
			remove(strings[14]);
		else
			put(strings[14], new PDFString(desc, Encoding.DEFAULT));
	}
	
	/**
	 * Set an <code>Action</code> on an <code>Event</code>. 
	 *
	 * @param e The <code>Event</code> the <code>Action</code> is associated with.
	 * @param action The <code>Action</code>, or <code>null</code> to remove the Action.
	 * @throws IllegalArgumentException if the Event is not for a form element
	 * @see Event
	 */
	public void setAction(Event e, PDFAction action) {
		if (!Event.isFormEvent(e))
			throw new IllegalArgumentException(strings[29]+e);
		PDFDictionary aa = getOrCreateDictionary(strings[3]);
		if (action == null) {
			aa.remove(Event.getFormScriptName(e));
		} else {
			aa.put(Event.getFormScriptName(e), action);
			OutputProfile o = getPDF().getBasicOutputProfile();
			o.addFeature(OutputProfile.Feature.Actions);
			o.addFeature(OutputProfile.Feature.AdditionalActions);
			o.addFeature(OutputProfile.Feature.FormFieldActions);
			action.addFeatures(o);
		}
	}

	/**
	 * Get an <code>Action</code> on an <code>Event</code>.
	 *
	 * @param t The <code>Event</code> the action is associated with.
	 * @return The <code>Action</code>, or <code>null</code> if none is set.
	 * @see Event
	 */
	public PDFAction getAction(Event t) {
		PDFDictionary aa = getDictionary(strings[3]);
		if (aa == null)
			return null;
		return aa.getAction(Event.getFormScriptName(t));
	}

	/**
	 * Set the Read-Only flag.
	 *
	 * @param readOnly <code>true</code> to set the read-only flag
	 */
	public void setReadOnly(boolean readOnly) {
		setFlag(1, readOnly);
	}

	/**
	 * Check whether the Read-Only flag is set.
	 * 
	 * @return <code>true</code> if read only
	 */
	public boolean isReadOnly() {
		return getFlag(1);
	}

	/**
	 * Set the Required flag, which makes the field require non-null values. 
	 *
	 * @param required <code>true</code> to set the required flag
	 */
	public void setRequired(boolean required) {
		setFlag(2, required);
	}

	/**
	 * Check whether the Required flag is set, which makes the field require 
	 * non-null values.
	 *
	 * @return <code>true</code> to if required
	 */
	public boolean isRequired() {
		return getFlag(2);
	}

	/**
	 * Unset the NoExport flag. If not set, then the data in the form
	 * element will be submitted to an external source.
	 * <p>
	 * @param submitted <code>true</code> to have the data submitted
	 */
	public void setSubmitted(boolean submitted) {
		setFlag(3, !submitted);
	}


	/**
	 * Check whether the NoExport flag is set. If not set, then the data in the form
	 * element will be submitted to an external source.
	 *
	 * @return <code>true</code> if the data is to be submitted
	 */
	public boolean isSubmitted() {
		return !getFlag(3);
	}

	void setFlag(int no, boolean state) {
		PDFNumber ff = getNumber(strings[6]);
		int flags = ff == null ? 0 : ff.intValue();
		int mask = 1 << (no-1);
		flags = state ? (flags | mask) : (flags & ~mask);
		put(strings[6], new PDFNumber(flags));
	}

	boolean getFlag(int no) {
		PDFNumber ff = getNumber(strings[6]);
		int flags = ff == null ? 0 : ff.intValue();
		int mask = 1 << (no-1);
		return (flags & mask) != 0;
	}

	/*
	 * Return the explicit style for this element, or the form's default
	 * style if none is set.
	 */
	PDFStyle getStyle() {
		if (style == null && this.getForm() != null) {
			// If the style hasn't been set, we use the 
			// form's default style instead
			return getForm().getTextStyle2();
		} else {
			return style; 
		}
	}

	/*
	 * Link each ancestor to its parent, attach the widgets to this field
	 * and read the style from the dictionary.
	 */
	void updateStyle() {
		PDFDictionary e = this;
		while (e.getDictionary(strings[2])!=null) {
			e.put(strings[0], e.getDictionary(strings[2]));
			e = e.getDictionary(strings[2]);
		}
		e.put(strings[0], getForm()); 

		PDFArray kids = getArray(strings[1]);
		for (int i=0; kids!=null && i<kids.size(); i++)
			((WidgetAnnotation)kids.get(i)).attachField(this);
		style = PDFStyle.readFromDictionary(this);
	}

	/*
	 * Draw the appearance streams of the widgets of this field from its
	 * value and style. The field types override this, each calling it
	 * first; a field type that draws nothing of its own keeps the
	 * appearances it has.
	 */
	void updateAppearance(FormContext context) {
	}

	/*
	 * Prepare a FormElement, removing any annotations that aren't on a
	 * page of the document and drawing the appearances of the others
	 */
	void prepare(FormContext context) {
		getArray(strings[22]); 
		String name = containsKey("") ? getString("").getText(Encoding.DEFAULT) : null;

		if (name == null) {
			PDF.logWarning(strings[21], 
					strings[20]);
			this.clear(); 
		} else {
			List pages = getPDF().getPages();
			List annotations = getAnnotations();
			for (int i=0;i<annotations.size();i++) {
				PDFPage page = ((WidgetAnnotation)annotations.get(i)).getPage();
				if (page == null) {
					PDF.logWarning(strings[26], 
							strings[23] + (i+1) + "" + annotations.size() + strings[19] + name + strings[24]);
					annotations.remove(i--);
				} else if (!pages.contains(page)) {
					PDF.logWarning(strings[25], 
							strings[23] + (i+1) + "" + annotations.size() + strings[19] + name + strings[18]);
					annotations.remove(i--);
				}
			}
			updateAppearance(context);
			if (annotations.size() > 0 && annotations.get(0) instanceof FormFieldAnnotation)
				((FormFieldAnnotation)annotations.get(0)).prepare(context);
			PDFStyle.writeToDictionary(this, style);
		}
	}

	/* 
	 * Get the font encoding to be used for this field: the encoding of the
	 * style's font for two particular fonts, otherwise Encoding.DEFAULT
	 */
	protected final FontEncoding getEncoding() {
		PDFStyle style = getStyle();
		if (style != null && style.getFont() != null && (style.getFont().getBaseName().equals(strings[16]) ||
								style.getFont().getBaseName().equals(strings[15]))) {
			return style.getFont().getEncoding();
		} else {
			return Encoding.DEFAULT;
		}
	}

	/*
	 * The inherited key iterator, skipping the entry matched in skip()
	 */
	Iterator getChildIterator() {
		return new IteratorWrapper(super.getChildIterator()) {
			protected boolean skip(Object key) {
				return key == FormElement.this.getDictionary("");
			}
		};
	}

	/**
	 * <em>Flatten</em> the form element, removing it from the form and
	 * painting it into the page as a PDF canvas.
	 */
	public void flatten() {
		List annotations = getAnnotations();
		for (int i=0;i<annotations.size();i++) {
			PDFAnnotation a = (PDFAnnotation)annotations.get(i);
			a.getPage().getCanvas();
		}
		prepare(getPDF().getObjectStore());
		for (int i=0;i<annotations.size();i++) {
			WidgetAnnotation wa = (WidgetAnnotation)annotations.get(i);
			PDFCanvas canvas = null;
			if (wa.isVisible() && wa.containsKey(strings[8])) {
				if (wa.containsKey(strings[11])) {
					canvas = (PDFCanvas) wa.getDictionary(strings[8]).getDictionary("").get(wa.getName(strings[11]).getValue());
				} else {
					canvas = (PDFCanvas) wa.getDictionary(strings[8]).get("");
				}
			}
			PDFPage page = wa.getPage();
			if (canvas != null && !canvas.isEmpty()) {
				float[] r = wa.getRectangle();
				canvas.flush();

				PDFDictionary cr = page.getDictionary(strings[13]);
				PDFDictionary wr = canvas.getDictionary().getDictionary(strings[13]);
				// Copy the canvas content directly if its resources can be merged
				// into the page's, otherwise draw it as a canvas
				if (mergeResources(cr, wr, false)) {
					mergeResources(cr, wr, true);
					page.getCanvas().writeString(strings[10]+r[0]+" "+r[1]+strings[9]);
					try {
						page.getCanvas().writeStream(canvas.getInputStream());
					} catch (IOException e) {
						throw new Error(strings[7]+e);
					}
					page.getCanvas().writeString(strings[12]);
				} else {
					page.getCanvas().drawCanvas(canvas, r[0], r[1], r[2], r[3]);
				}
			}
			page.getAnnotations().remove(wa);
			annotations.remove(i--);
		}
	}

	/*
	 * Return whether the resources in slave can be merged into master
	 * without conflict. If writable, copy any missing entries into master.
	 */
	private boolean mergeResources(PDFDictionary master, PDFDictionary slave, boolean writable) { 
		for (Iterator i = slave.entries().iterator(); i.hasNext(); ) {
			Map.Entry entry = (Map.Entry)i.next();
			String key = (String)entry.getKey();
			if (key.equals(strings[5]))
				continue;
			if (!master.containsKey(key)) {
				if (writable) {
					PDFDictionary t = new PDFDictionary();
					t.putAll((PDFDictionary)entry.getValue());
					master.put(key, t);
				}
			} else {
				PDFDictionary masterSub = master.getDictionary(key);
				PDFDictionary slaveSub = slave.getDictionary(key);
				for (Iterator j = slaveSub.entries().iterator(); j.hasNext(); ) {
					Map.Entry subEntry = (Map.Entry)j.next();
					String subKey = (String)subEntry.getKey();
					PDFObject value = (PDFObject)subEntry.getValue();
					if (!masterSub.containsKey(subKey)) {
						if (writable)
							masterSub.put(subKey, value);
					} else {
						if (masterSub.get(subKey) != value)
							if (!key.equals(strings[4]))
								return false;
					}
				}
			}
		}
		return true;
	}

	/*
	 * Pass the field's new value on to the form's signer, if any.
	 */
	void setFieldValue(String value) {
		if (getForm() != null && getForm().getSigner() != null) {
			getForm().getSigner().fieldChanged(getForm().getName(this), value);
		}
	}

	private static final String[] strings = new String[] {
		decodeChars(decode("")),
		decodeChars(decode("")),
		decodeChars(decode("")),
		decodeChars(decode("")),
		decodeChars(decode("")),
		decodeChars(decode("")),
		decodeChars(decode("")),
		decodeChars(decode("")),
		decodeChars(decode("")),
		decodeChars(decode("")),
		decodeChars(decode("")),
		decodeChars(decode("")),
		decodeChars(decode("")),
		decodeChars(decode("")),
		decodeChars(decode("")),
		decodeChars(decode("")),
		decodeChars(decode("")),
		decodeChars(decode("")),
		decodeChars(decode("")),
		decodeChars(decode("")),
		decodeChars(decode("")),
		decodeChars(decode("")),
		decodeChars(decode("")),
		decodeChars(decode("")),
		decodeChars(decode("")),
		decodeChars(decode("")),
		decodeChars(decode("")),
		decodeChars(decode("")),
		decodeChars(decode("")),
		decodeChars(decode(""))
	};
	static private final char[] decode(final String s) {
		final char[] c = s.toCharArray();
		if (c.length == 1) {
			c[0] ^= 33;
		}
		return c;
	}
	static private final String decodeChars(final char[] s) {
		final int len = s.length;
		final char[] b = s;
		for (int i=0; len > i; i++ ) {
			int key;
			switch (i % 5) {
				case 0 : 
					key = 66;
					break;
				case 1 : 
					key = 9;
					break;
				case 2 : 
					key = 69;
					break;
				case 3 : 
					key = 5;
					break;
				default : 
					key = 33;
					break;
			}
			b[i] ^= key;
		}
		return new String(b).intern();
	}
}
