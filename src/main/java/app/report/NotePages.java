/*
 * Stores, deletes and renders notes kept in the expense_note table. buildNotePage fills note.html
 * with the note chosen by rowId, if any, for editing, plus the HTML table from buildNoteList.
 * buildNoteList lists notes with status 0 in numeric note_order and keeps their count in the
 * static noteCount. saveNote uses that count to give a new note the next order number, so it
 * relies on a list having been built earlier.
 */
package app.report;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import app.ui.ExpenseDatabase;
import app.ui.StringUtils;

import com.garvador.ExpenseUtils;
import com.garvador.NoteList;
import com.garvador.pro.R;

import java.util.ArrayList;
import java.util.Map;

public class NotePages {
	
	/**
	 * Set by each buildNoteList call; a newly inserted note gets order noteCount + 1.
	 */
	public static int noteCount = 0;
	
	/**
	 * Deletes the note named by rowId and sets the data-changed flag to the result of the delete.
	 * It then removes rowId from paramsMap, so a page built afterwards from the same map does not
	 * open the deleted note for editing.
	 */
	public static void deleteNote(Context context, ExpenseDatabase expenseDB,
			Map<String, String> paramsMap) {
		if (!expenseDB.isOpen()) {
			expenseDB.open();
		}

		String rowId = paramsMap.get("rowId");
		if (rowId != null && !"".equals(rowId)) {
			boolean success = expenseDB.delete("expense_note",
					StringUtils.parseLong(rowId));
			ExpenseUtils.setDataChanged(context,
					success);

			paramsMap.remove("rowId");

		}

	}
	
	public static String buildNoteList(Context context, ExpenseDatabase expenseDB,
			Map<String, String> requestParams) {
		ArrayList<Map<String, String>> notesArray = new ArrayList<Map<String, String>>();

		String condition = "status='0'";

		// Multiplying by 1 makes the database compare note_order as a number, so 10 sorts after 9
		// rather than after 1.
		String orberByStr = "note_order*1" + " ASC";

		noteCount = NoteList.loadNotes(expenseDB,
				condition, orberByStr, notesArray);

		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < notesArray.size(); i++) {
			String bgcolor = "#F0F0F0";
			// Integer division rounds odd i down, so even rows get the grey background and odd
			// rows get white.
			if (i / 2 * 2 == i) {
				bgcolor = "#F0F0F0";
			} else {
				bgcolor = "#FFFFFF";
			}

			Map<String, String> noteMessage = notesArray.get(i);
			String rowId = noteMessage.get("rowId");
			sb.append("<table  bgcolor=" + bgcolor
					+ " cellpadding=5 cellspacing=5 " + "style="
					+ "border-collapse:collapse;font-family:arial width=100%>");
			sb.append("<tr bgcolor=" + bgcolor + " align=center>");
			// The literal rowId in the link text is replaced by the note's id, turning it into a
			// call such as submitEditForm(7).
			sb = HtmlPageBuilder.appendCell(sb, true,
					("<a href='javascript:submitEditForm(rowId);'>"
							+ htmlText(noteMessage.get("title")) + "</a>").replace(
							"rowId", rowId), 2, "90%", "BLACK", "left");
	
			sb = HtmlPageBuilder.appendCell(sb, true,
					("<a href='javascript:submitDeleteForm(rowId);' >" + context.getString(R.string.delete)
							+ "</a>").replace("rowId", rowId), 2, "10%",
							"BLACK", "right");
			sb.append("</tr>");

			sb.append("<tr>");
			sb = HtmlPageBuilder.appendCell(sb, false,
					htmlText(noteMessage.get("content")), 2, "100%", "BLACK",
					"left");
			sb.append("</tr>");

		}

		sb.append("</table>");
		return sb.toString();

	}
	
	public static String buildNotePage(Context context, ExpenseDatabase expenseDB,
			Map<String, String> requestParams) {
		String noteList = "";
		try {
			noteList = WebPageHandler.readAsset(context, "note.html");
			String note_rowId = "";
			String note_title_default = "", note_content_default = "";
			if (requestParams.get("rowId") != null
					&& !"".equals(requestParams.get("rowId"))) {

				// Quotes are doubled so the id stays inside the SQL string literal
				String condition = "_id='" + requestParams.get("rowId").replace("'", "''")
						+ "' and status='0'";

				ArrayList<Map<String, String>> notesArray = new ArrayList<Map<String, String>>();

				NoteList.loadNotes(expenseDB,
						condition, "note_order ASC", notesArray);

				// If no note with status 0 has this id, get(0) throws; the catch then leaves the
				// placeholders in the template unfilled, and that template is still wrapped and
				// returned.
				Map<String, String> note = notesArray.get(0);
				note_title_default = htmlText(note.get("title"));
				note_content_default = htmlText(note.get("content"));
				note_rowId = requestParams.get("rowId");

			}
			
			noteList = noteList.replace("rowId_value", note_rowId);
			noteList = noteList.replace("note_title_default",
					note_title_default);
			noteList = noteList.replace("note_content_default",
					note_content_default);
			noteList = noteList.replace("note_list",
					buildNoteList(context, expenseDB,requestParams));

		} catch (Exception e) {
			e.printStackTrace();

		}
		return HtmlPageBuilder.wrapPage(context,
				noteList);
	}
	
	
	/**
	 * HTML-encodes text and passes null through unchanged.
	 */
	private static String htmlText(String text) {
		return text == null ? null : TextUtils.htmlEncode(text);
	}

	/**
	 * Updates the note named by rowId when it is non-empty and not -1, and inserts a new note
	 * otherwise. It returns the note id, or -1 if the insert fails or an exception occurs before
	 * an id is set. An edit carries over the stored order, transaction id, reminder, tag and
	 * property, so only the title and content change.
	 */
	public static long saveNote(Context context, ExpenseDatabase expenseDB,
			Map<String, String> paramsMap) {

		long noteId = -1;
		try {
			String note_title = paramsMap.get("note_title");
			String note_content = paramsMap.get("note_content");
			String note_order = "" + (noteCount + 1);
			String transacNo = "";
			String tag = "";
			String reminder = "";
			String property = "";
			String rowId = paramsMap.get("rowId");
			if (paramsMap.get("rowId") != null
					&& !"".equals(paramsMap.get("rowId"))
					&& !"-1".equals(paramsMap.get("rowId"))) {

				// Quotes are doubled so the id stays inside the SQL string literal
				String condition = "_id='" + paramsMap.get("rowId").replace("'", "''")
						+ "' and status='0'";

				ArrayList<Map<String, String>> notesArray = new ArrayList<Map<String, String>>();

				NoteList.loadNotes(expenseDB,
						condition, "note_order ASC", notesArray);

				Map<String, String> note = notesArray.get(0);
				transacNo = note.get("transactionId");
				transacNo = StringUtils.nullToEmpty(transacNo);
				note_order = note.get("order");
				note_order = StringUtils.nullToEmpty(note_order);
				reminder = note.get("reminder");
				reminder = StringUtils.nullToEmpty(reminder);
				tag = note.get("tag");
				tag = StringUtils.nullToEmpty(tag);
				property = note.get("property");
				property = StringUtils.nullToEmpty(property);

			}
			if (!expenseDB.isOpen()) {
				expenseDB.open();
			}
			// Status 0 is the value the loaders filter on, so a saved note stays listed.
			ContentValues newRow = expenseDB.createNoteValues(
					note_title, note_content, note_order, transacNo, tag,
					reminder, "0", property, System.currentTimeMillis());
			boolean success = false;
			if (rowId != null && !"".equals(rowId) && !"-1".equals(rowId)) {

				// A rowId that is not numeric makes Long.valueOf throw before noteId is assigned,
				// so the catch leaves the returned id at -1.
				noteId = Long.valueOf(rowId);
				success = expenseDB.update("expense_note", noteId,
						newRow);
			} else {
				noteId = expenseDB.insert("expense_note", newRow);
				success = (noteId != -1);
			}
			ExpenseUtils.setDataChanged(context,
					success);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return noteId;
	}
	
}
