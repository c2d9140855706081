/*
 * An extensions element that writes a segmentLength child, 0.0 until set, after whatever the
 * parent ExtensionsElement writes.
 */
package com.welnovel.gpx;

public class SegmentLength extends ExtensionsElement {
	
	private Double segmentLength;

	public SegmentLength()
	{
		this.segmentLength = 0.0;
	}

	@Override
	public void writeBody(StringBuilder xml, int level) {
		super.writeBody(xml, level);
		appendField(xml, this.segmentLength.toString(), "segmentLength", level);    
	}

	public void setSegmentLength(Double segmentLength) {
		this.segmentLength = segmentLength;
	}
}
