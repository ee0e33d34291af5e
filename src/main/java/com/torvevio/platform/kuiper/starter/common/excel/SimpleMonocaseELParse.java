/*
 * Splits a string into plain-text pieces and delimited expressions, where each expression kind is
 * registered with a name, a start character, an end character and an optional pattern. register
 * stores each kind in a set keyed by its delimiter pair and indexes it by start character. parse
 * walks the string, hands each opening character to parseEL to find the closing one, and returns
 * the pieces in order. Kinds must be registered before parse, since parse looks only at
 * startElsMap.
 */
package com.torvevio.platform.kuiper.starter.common.excel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

/**
 * 单层的简单表达式解析，支持注册特定表达式，并解析字符串中的数据接口
 */
public class SimpleMonocaseELParse {
	/**
	 * Kinds in registration order; EL equality uses only the start and end characters, so this set
	 * rejects a second kind with the same pair even under another name.
	 */
	private Set<EL> registeEls;
	/**
	 * Maps a start character to the kinds that open with it; several kinds may share one start and
	 * differ in their end.
	 */
	private Map<Character, List<EL>> startElsMap;
	
	public SimpleMonocaseELParse() {
		this.registeEls = new LinkedHashSet<>();
		this.startElsMap = new HashMap<>();
	}
	
	/**
	 * Returns entries whose key is "" for plain text or the kind's name for an expression, with
	 * the delimiters kept in the value. With '{' and '}' registered as "var", "a{b}c" yields ("",
	 * "a"), ("var", "{b}") and ("", "c"). A blank or null string yields an empty list.
	 */
	public List<Entry<String, String>> parse(String desStr) {
		List<Entry<String, String>> parseResultEls = new ArrayList<>();
		List<EL> ingEls = new ArrayList<>();
		boolean isElStart = false;
		int start = 0;
		if(StringUtils.isNotBlank(desStr)) {
			for(int i = 0; i < desStr.length(); i++) {
				char c = desStr.charAt(i);
				if(!isElStart && ingEls.isEmpty()) {
					ingEls = getAvailableEl(c);
					if(!ingEls.isEmpty()) {
						// Flushes the plain text since the last expression before the new one
						// starts.
						if(i > start) {
							parseResultEls.add(new MyEntry<>("", desStr.substring(start,i)));
						}
						start = i;
						isElStart = true;
					}
				}
				if(isElStart) {
					MyEntry<EL, Integer> entry = parseEL(i, ingEls, desStr);
					parseResultEls.add(new MyEntry<String, String>(entry.key.getName(), desStr.substring(start, entry.value + 1)));
					// Jumps to the closing character, so the loop's i++ resumes just after it.
					i = entry.value;
					start = i + 1;
					isElStart = false;
					ingEls.clear();
				}else if(i == desStr.length() - 1) {
					if(i + 1 > start) {
						parseResultEls.add(new MyEntry<String, String>("", desStr.substring(start, i + 1)));
					}
				}
			}
		}
		return parseResultEls;
	}
	
	/**
	 * A character that opens any registered kind is taken as a nested expression and skipped whole
	 * by recursion before it is tested as a closer, and nested expressions are not reported on
	 * their own, so "{a{b}c}" gives one entry. The first candidate whose end matches closes the
	 * expression, and its pattern must match the text including both delimiters; reaching the end
	 * of the string without a closer throws IllegalArgumentException.
	 */
	private MyEntry<EL, Integer> parseEL(int start, List<EL> desEls, String desStr){
		for(int i = start + 1; i < desStr.length(); i++) {
			char c = desStr.charAt(i);
			List<EL> temps = getAvailableEl(c);
			if(!temps.isEmpty()) {
				MyEntry<EL, Integer> entry = parseEL(i, temps, desStr);
				i = entry.value;
			}else {
				EL el = isEnd(desEls, c);
				if(el != null) {
					if(!el.match(desStr.substring(start, i + 1))) {
						throw new IllegalArgumentException("字符串中存在无效表达式");
					}
					return new MyEntry<>(el, i);
				}
			}
		}
		throw new IllegalArgumentException("字符串中存在无效表达式");
	}
	
	private List<EL> getAvailableEl(char desc){
		List<EL> list = new ArrayList<>();
		if(this.startElsMap.containsKey(desc)) {
			// A copy is returned because parse clears the list after each expression and must not
			// empty the map's list.
			list = new ArrayList<>(this.startElsMap.get(desc));
		}
		return list;
	}
	
	/**
	 * Candidates are checked in registration order, so the earliest kind with this end character
	 * wins.
	 */
	private EL isEnd(List<EL> els, char c) {
		for(EL el : els) {
			if(el.getEndChar() == c) {
				return el;
			}
		}
		return null;
	}
	
	public boolean register(String name, char start, char end) {
		return register(name, start, end, null);
	}
	
	public boolean register(String name, char start, char end, Pattern pattern) {
		boolean r = false;
		// A null name throws NullPointerException and a blank one IllegalArgumentException; false
		// is returned when the delimiter pair is already registered.
		Validate.notBlank(name, "表达式名称不能为空且表达式至少包含两个字符", new Object[0]);
		EL el = new EL(name, start, end, pattern);
		if(StringUtils.isNotBlank(name) && this.registeEls.add(el)) {
			List<EL> list = this.startElsMap.get(el.getStartChar());
			if(list == null) {
				list = new ArrayList<>();
				this.startElsMap.put(el.getStartChar(), list);
			}
			list.add(el);
			r = true;
		}
		return r;
	}
	
	private static class EL {
		private String name;
		private char startChar;
		private char endChar;
		private Pattern pattern;
		
		public EL(String name, char startChar, char endChar, Pattern pattern) {
			this.name = name;
			this.startChar = startChar;
			this.endChar = endChar;
			this.pattern = pattern;
		}

		public String getName() {
			return name;
		}

		public char getStartChar() {
			return startChar;
		}

		public char getEndChar() {
			return endChar;
		}

		/**
		 * A kind with no pattern accepts any text; otherwise the whole expression text, delimiters
		 * included, must match.
		 */
		public boolean match(String desc) {
			return pattern == null || pattern.matcher(desc).matches();
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + endChar;
			result = prime * result + startChar;
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			EL other = (EL) obj;
			if (endChar != other.endChar)
				return false;
			if (startChar != other.startChar)
				return false;
			return true;
		}
	}
	
	static class MyEntry<K, V> implements Entry<K, V> {
		
		private K key;
		private V value;

		public MyEntry(K key, V value) {
			this.key = key;
			this.value = value;
		}
		
		@Override
		public K getKey() {
			return key;
		}

		@Override
		public V getValue() {
			return value;
		}

		@Override
		public V setValue(V value) {
			this.value = value;
			return value;
		}
		
		public void SetKey(K key){
			this.key = key;
		}

		@Override
		public String toString() {
			return "MyEntry [key="
					+ key + ", value=" + value + "]";
		}
	}
}
