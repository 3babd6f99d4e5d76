/*
 * Parses a server reply about a submitted explanation into an accepted or rejected status plus a
 * list of check errors. fromResponse walks the reply line by line, sets the status and appends one
 * CheckError subclass for each reported problem. Callers read the errors back with getErrors and
 * pass a CheckErrorVisitor to each error's visit method. Each error type then calls exactly one
 * visitor method, so callers can handle each kind without type checks.
 */
package com.dallenor.tryunderstand.remote.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExplanationCreation implements Serializable {
	private static final long serialVersionUID = 3410592632479604146L;
	public static final int STATUS_ACCEPTED = 1;
	public static final int STATUS_REJECTED = 2;
	public static final int STATUS_UNKNOWN = 0;	
	
	/**
	 * One callback per error kind. Word-level errors pass the offending word, and spelling errors
	 * also pass the server's suggestions.
	 */
	public static interface CheckErrorVisitor {
		void onNoWords();

		void onShortExplanation();

		void onLongExplanation();

		void onShortWords();
		
		void onWordRootError(String word);
		
		void onWordSpellError(String word, String[] suggestions);
	}
	
	public static abstract class CheckError implements Serializable
	{
		private static final long serialVersionUID = -2216799057627826047L;
		public abstract void visit(CheckErrorVisitor visitor);
	}

	public static class CheckErrorNoWords extends CheckError {
		private static final long serialVersionUID = -172148012118596286L;
		@Override
		public void visit(CheckErrorVisitor visitor) {
			visitor.onNoWords();
		}
	}
	
	public static class CheckErrorShortExplanation extends CheckError {
		private static final long serialVersionUID = 5181755259282386707L;
		@Override
		public void visit(CheckErrorVisitor visitor) {
			visitor.onShortExplanation();
		}
	}
	
	public static class CheckErrorLongExplanation extends CheckError {
		private static final long serialVersionUID = -939430953072605015L;
		@Override
		public void visit(CheckErrorVisitor visitor) {
			visitor.onLongExplanation();
		}
	}
	
	public static class CheckErrorShortWords extends CheckError {
		private static final long serialVersionUID = -172148012118596286L;
		@Override
		public void visit(CheckErrorVisitor visitor) {
			visitor.onShortWords();
		}
	}
	
	public static class CheckErrorWordRoot extends CheckError {
		private static final long serialVersionUID = 3819963610728877422L;		
		private String word;
		
		public CheckErrorWordRoot(String word) {
			this.word=word;
		}
		
		@Override
		public void visit(CheckErrorVisitor visitor) {
			visitor.onWordRootError(word);
		}
	}	
	
	public static class CheckErrorWordSpell extends CheckError {
		private static final long serialVersionUID = 1011132337805118658L;		
		private String word;
		private String[] suggestions;
		public CheckErrorWordSpell(String word, String[] suggestions) {
			this.word=word;
			this.suggestions=suggestions;
		}
		
		@Override
		public void visit(CheckErrorVisitor visitor) {
			visitor.onWordSpellError(word, suggestions);
		}
	}
	
	/**
	 * Errors are kept in the order their lines appear in the reply. The status stays
	 * STATUS_UNKNOWN until a status line is seen.
	 */
	private ArrayList<CheckError> errors = new ArrayList<CheckError>();
	private int status = STATUS_UNKNOWN;

	public ExplanationCreation() {
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void addError(CheckError error) {
		errors.add(error);
	}

	/**
	 * Returns a fresh array on each call, so a caller editing it does not change the stored list.
	 */
	public CheckError[] getErrors() {
		return errors.toArray(new CheckError[errors.size()]);
	}

	public static ExplanationCreation fromResponse(String data) {
		ExplanationCreation ret = new ExplanationCreation();
		String[] strings = data.split("\n");
		Pattern p = Pattern.compile("  Spell: ([^;]+); Suggestions: (.*)",
				Pattern.CASE_INSENSITIVE);
		// Prefix tests are case-sensitive and need the two leading spaces. A line is checked
		// against the spelling pattern only when no prefix fits. A later status line overwrites an
		// earlier one.
		for (String str : strings) {
			if (str.startsWith("  Status: accepted")) {
				ret.setStatus(ExplanationCreation.STATUS_ACCEPTED);
			} else if (str.startsWith("  Status: rejected")) {
				ret.setStatus(ExplanationCreation.STATUS_REJECTED);
			} else if (str.startsWith("  Failed: long explanation")) {
				ret.addError(new CheckErrorLongExplanation());
			} else if (str.startsWith("  Failed: no words")) {
				ret.addError(new CheckErrorNoWords());
			} else if (str.startsWith("  Failed: short explanation")) {
				ret.addError(new CheckErrorShortExplanation());
			} else if (str.startsWith("  Failed: short words")) {
				ret.addError(new CheckErrorShortWords());
			} else if (str.startsWith("  Roots: ")) {
				// Each comma-separated root becomes its own error with no trimming, so "  Roots:
				// a,b" yields "a" and "b" while "  Roots: a, b" yields "a" and " b".
				String[] roots=str.substring("  Roots: ".length()).split(",");
				for(String root:roots){
					ret.addError(new CheckErrorWordRoot(root));
				}
			} else {
				Matcher m = p.matcher(str);
				if (m != null && m.find()) {
					String word = m.group(1);
					// The word stops at the first ';'. An empty suggestion list still splits into
					// one empty string, so suggestions always has at least one element.
					String[] suggestions = m.group(2).split(",");
					ret.addError(new CheckErrorWordSpell(word, suggestions));
				}
			}
		}
		return ret;
	}
}
