/*
 * Orders Lucene hits by random numbers instead of by field values. Each RandomSortField gets its
 * own comparator source, which gives each search a RandomComparator sized to the number of hits
 * kept. The comparator draws a random value for each candidate document and stores it in the slot
 * that document is copied into.
 */
package com.taobao.vsearch.client.shard;

import java.io.IOException;
import java.util.Random;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.FieldComparator;
import org.apache.lucene.search.FieldComparatorSource;
import org.apache.lucene.search.SortField;

/**
 * 随机排序的{@link SortField}<br/>
 * <b>功能：</b><br/>
 * 为每个文档随机生成一个排序值<br/>
 * <b>原理：</b><br/>
 * 实现了{@link FieldComparatorSource}接口，替代原有的比较方式，从而避免直接去索引文件取Field的值
 * <p/>
 * 这里使用的RandomSortField，不能用作按照顺序读取doc的场景，主要使用场景为top N中随机挑选N个结果
 */
public class RandomSortField extends SortField {

	private static final long serialVersionUID = 1L;

	public RandomSortField() {
		this(false);
	}

	public RandomSortField(boolean reverse) {
		// The field name "$random" is only a label; newComparator ignores it and no index data is
		// read.
		super("$random", new RandomComparatorSource(), reverse);
	}

	public static class RandomComparatorSource extends FieldComparatorSource {

		private static final long serialVersionUID = 1L;

		@Override
		public FieldComparator newComparator(String fieldname, int numHits,
				int sortPos, boolean reversed) throws IOException {
			return new RandomComparator(numHits);
		}

	}

	public static class RandomComparator extends FieldComparator {

		private final Random random = new Random();

		private final int[] values;

		private int bottom;

		/**
		 * Holds the value last drawn in compareBottom, so that copy stores the same number the
		 * document was compared with; -1 means nothing has been drawn yet.
		 */
		private int current = -1;

		public RandomComparator(int numHits) {
			values = new int[numHits];
		}

		@Override
		public int compare(int slot1, int slot2) {
			// 两个随机数值进行比较
			int v1 = values[slot1];
			int v2 = values[slot2];
			if (v1 > v2) {
				return 1;
			} else if (v1 < v2) {
				return -1;
			}
			return 0;
		}

		@Override
		public void setBottom(int slot) {
			// 设置一个随机数值作为参考
			bottom = values[slot];
		}

		@Override
		public int compareBottom(int doc) throws IOException {
			// 为当前文档生成随机值，并与bottom比较；copy时复用该值
			current = random.nextInt(Integer.MAX_VALUE);
			if (bottom > current) {
				return 1;
			} else if (bottom < current) {
				return -1;
			}
			return 0;
		}

		@Override
		public void copy(int slot, int doc) throws IOException {
			// If copy runs before any compareBottom, current is still -1 and a fresh value is
			// drawn. After that, nextInt never returns a negative value, so the latest
			// compareBottom value is reused.
			if (current < 0) {
				values[slot] = random.nextInt(Integer.MAX_VALUE);

			} else {
				values[slot] = current;
			}
		}

		@Override
		public void setNextReader(IndexReader reader, int docBase)
				throws IOException {
			// do nothing
		}

		@Override
		public Comparable value(int slot) {
			return values[slot];
		}
		
	}
}
