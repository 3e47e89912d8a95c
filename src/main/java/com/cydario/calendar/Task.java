/*
 * Holds one task of a layer, with its identity, texts and attachments, and reads or writes it as a
 * fixed sequence of tagged lines. readFromFile expects exactly the order that the writeToFile
 * methods produce, using StringTools for tags and Attachment for the attachment block. The id
 * stays invalidId until one is assigned, and modified() sets the flag only once the task has a
 * real id.
 */
package com.cydario.calendar;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Task {
	
	private static final String TAG = "Calendar";
	private static final boolean log = false;
	
	/**
	 * Marks a task with no assigned id; modified() ignores such tasks.
	 */
	public static final long invalidId = Long.MAX_VALUE;
	
	private Layer layer;				// belonging layer
	private long id;					// Identifier of the task (Long.MAX_VALUE for invalid task)
	private UUID uuid;					// Unique identifier of the task
	private String name;				// Name of the task
	private String description;			// Description of the task
	/**
	 * Derived from attachmentList by Attachment.getAttachmentString and kept in step by
	 * setAttachmentList and readFromFile.
	 */
	private String attachmentString;
	private final ArrayList<Attachment> attachmentList;
	private boolean modified;
	
	/**
	 * A new task gets a fresh random UUID and no id, so modified() leaves it unmarked.
	 */
	public Task(Layer layer) {
		this.layer = layer;
		this.id = Task.invalidId;
		this.uuid = UUID.randomUUID();
		this.name = "";
		this.description = "";
		this.attachmentString = "";
		this.attachmentList = new ArrayList<Attachment>();
		this.modified = false;
	}
	
	/**
	 * The attachments are copied into this task's own list; a null list gives an empty one.
	 */
	public Task(Layer layer, long id, UUID uuid, String name, String description, String attachmentString, List<Attachment> attachmentList, boolean modified) {
		this.layer = layer;
		this.id = id;
		this.uuid = uuid;
		this.name = name;
		this.description = description;
		this.attachmentString = attachmentString;
		this.attachmentList = new ArrayList<Attachment>();
		if (attachmentList != null) this.attachmentList.addAll(attachmentList);
		this.modified = modified;
	}
	
	@Override
	public Task clone() {
		return new Task(layer, id, uuid, name, description, attachmentString, attachmentList, modified);
	}
	
	/**
	 * Overwrites this task in place, replacing its attachments with those of the given task.
	 */
	public void clone(Task task) {
		this.layer = task.getLayer();
		this.id = task.getId();
		this.uuid = task.getUUID();
		this.name = task.getName();
		this.description = task.getDescription();
		this.attachmentString = task.getAttachmentString();
		this.attachmentList.clear();
		this.attachmentList.addAll(task.getAttachmentList());
		this.modified = task.getModified();
	}
	
	public void setLayer(Layer layer) {
		this.layer = layer;
	}
	
	public Layer getLayer() {
		return this.layer;
	}
	
	public void setId(long id) {
		this.id = id;
	}
	
	public long getId() {
		return this.id;
	}
	
	public void setUUID(UUID uuid) {
		this.uuid = uuid;
	}
	
	public UUID getUUID() {
		return this.uuid;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getName() {
		return this.name;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public String getDescription() {
		return this.description;
	}
	
	public String getAttachmentString() {
		return this.attachmentString;
	}
	
	public void setAttachmentList(List<Attachment> attachmentList) {
		this.attachmentList.clear();
		if (attachmentList != null) {
			this.attachmentList.addAll(attachmentList);
			this.attachmentString = Attachment.getAttachmentString(attachmentList);
		} else {
			this.attachmentString = "";
		}
	}
	
	/**
	 * Returns the internal list itself; attachmentString is recomputed only by setAttachmentList.
	 */
	public List<Attachment> getAttachmentList() {
		return this.attachmentList;
	}
	
	public int getNumberOfAttachments() {
		return this.attachmentList.size();
	}
	
	public void setModified(boolean modified) {
		this.modified = modified;
	}
	
	/**
	 * Marks the task changed only if it has an id; a task still at invalidId keeps its flag as it
	 * is.
	 */
	public void modified() {
		if (id != Task.invalidId) this.modified = true;
	}
	
	public boolean getModified() {
		return this.modified;
	}
	
	/**
	 * Reads one task record and checks each line's tag in order. A missing or misplaced line
	 * throws java.lang.Error, which a catch of Exception does not catch, while bad number or UUID
	 * text throws the parsers' exceptions.
	 */
	public static Task readFromFile(Layer layer, BufferedReader br) throws Exception {
		
		String line = null;
		long id;
		UUID uuid;
		String name;
		String description;
		String attachmentString;
		ArrayList<Attachment> attachmentList;
		boolean modified;
		
		int descriptionLines, attachmentLines;
		
		attachmentList = new ArrayList<Attachment>();
		
		line = br.readLine();
		if (line == null || !StringTools.verifyStartTag(line, "task")) {
			throw new Error();
		}
		
		line = br.readLine();
		if (line == null || !StringTools.verifyTag(line, "id")) {
			throw new Error();
		}
		id = Long.parseLong(StringTools.removeTag(line, "id"));
		
		line = br.readLine();
		if (line == null || !StringTools.verifyTag(line, "uuid")) {
			throw new Error();
		}
		uuid = UUID.fromString(StringTools.removeTag(line, "uuid"));
		
		line = br.readLine();
		if (line == null || !StringTools.verifyTag(line, "name")) {
			throw new Error();
		}
		name = StringTools.removeTag(line, "name");
		
		line = br.readLine();
		if (line == null || !StringTools.verifyTag(line, "descriptionlines")) {
			throw new Error();
		}
		descriptionLines = Integer.parseInt(StringTools.removeTag(line, "descriptionlines"));
		
		// A count of 0 means the writer wrote no description block.
		if (descriptionLines > 0) {
			
			line = br.readLine();
			if (line == null || !StringTools.verifyStartTag(line, "description")) {
				throw new Error();
			}
			
			StringBuilder stringBuilder = new StringBuilder(1000);
			
			// Lines are joined with newlines: a count of 2 with lines "a" and "b" gives "a\nb".
			// Lines missing at the end of input are skipped, and the closing-tag check then fails.
			line = br.readLine();
			if (line != null) stringBuilder.append(line);
			
			for (int i = 1; i < descriptionLines; ++i) {
				line = br.readLine();
				if (line != null) {
					stringBuilder.append("\n");
					stringBuilder.append(line);
				}
			}
			
			line = br.readLine();
			if (line == null || !StringTools.verifyEndTag(line, "description")) {
				throw new Error();
			}
			
			description = stringBuilder.toString();
			
		} else {
			
			description = "";
			
		}
		
		line = br.readLine();
		if (line == null || !StringTools.verifyTag(line, "attachmentlines")) {
			throw new Error();
		}
		attachmentLines = Integer.parseInt(StringTools.removeTag(line, "attachmentlines"));
		
		attachmentString = "";
		if (attachmentLines > 0) {
			// The count is handed to Attachment.readFromFile, which reads that part of the stream.
			attachmentList.addAll(Attachment.readFromFile(br, attachmentLines));
			attachmentString = Attachment.getAttachmentString(attachmentList);
		}
		
		line = br.readLine();
		if (line == null || !StringTools.verifyTag(line, "modified")) {
			throw new Error();
		}
		// Only the value 1 means modified.
		modified = Integer.parseInt(StringTools.removeTag(line, "modified")) == 1;
		
		line = br.readLine();
		if (line == null || !StringTools.verifyEndTag(line, "task")) {
			throw new Error();
		}
		
		return new Task(layer, id, uuid, name, description, attachmentString, attachmentList, modified);
		
	}
	
	/**
	 * Writes the record that readFromFile expects; the BufferedWriter overload writes the same
	 * lines.
	 */
	public void writeToFile(FileWriter fw) throws Exception {
		
		fw.write("<task>\n");
		fw.write("<id>" + this.id + "</id>\n");
		fw.write("<uuid>" + this.uuid.toString() + "</uuid>\n");
		// Line breaks in the name become spaces so that the name stays on its single tagged line.
		fw.write("<name>" + StringTools.convertLineBreaks(this.name, "") + "</name>\n");
		
		String description = StringTools.removeCarriageReturns(this.description, "");
		// The count matches what the reader joins back: "a\nb\n" counts as 3 and is written as
		// lines "a", "b" and an empty line, which read back as "a\nb\n".
		fw.write("<descriptionlines>" + StringTools.numberOfLines(description) + "</descriptionlines>\n");
		
		// An empty description writes a count of 0 and no block, matching the reader's check for a
		// count above 0.
		if (!description.isEmpty()) {
			fw.write("<description>\n");
			fw.write(description + "\n");
			fw.write("</description>\n");
		}
		
		// The list size is the count that the reader passes on to Attachment.readFromFile.
		fw.write("<attachmentlines>" + this.attachmentList.size() + "</attachmentlines>\n");
		if (this.attachmentList.size() > 0) Attachment.writeToFile(fw, this.attachmentList);
		
		fw.write("<modified>" + (this.modified ? 1 : 0) + "</modified>\n");
		fw.write("</task>\n");
		
	}
	
	/**
	 * Produces the same output as the FileWriter overload.
	 */
	public void writeToFile(BufferedWriter bw) throws Exception {
		
		bw.write("<task>\n");
		bw.write("<id>" + this.id + "</id>\n");
		bw.write("<uuid>" + this.uuid.toString() + "</uuid>\n");
		bw.write("<name>" + StringTools.convertLineBreaks(this.name, "") + "</name>\n");
		
		String description = StringTools.removeCarriageReturns(this.description, "");
		bw.write("<descriptionlines>" + StringTools.numberOfLines(description) + "</descriptionlines>\n");
		
		if (!description.isEmpty()) {
			bw.write("<description>\n");
			bw.write(description + "\n");
			bw.write("</description>\n");
		}
		
		bw.write("<attachmentlines>" + this.attachmentList.size() + "</attachmentlines>\n");
		if (this.attachmentList.size() > 0) Attachment.writeToFile(bw, this.attachmentList);
		
		bw.write("<modified>" + (this.modified ? 1 : 0) + "</modified>\n");
		bw.write("</task>\n");
		
	}
	
}
