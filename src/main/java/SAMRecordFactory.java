/*
 * Wraps one alignment record to tally its CIGAR operators and collect its tags, then derives
 * clipping, indel and mismatch counts from them. The constructor only captures the CIGAR and
 * attribute list; parsingSAMRecord fills the length and occurrence maps, clip flags and tag map
 * that every getter reads, so it must run first. Mismatch getters return -1 when their source is
 * missing.
 */
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import net.sf.samtools.Cigar;
import net.sf.samtools.CigarElement;
import net.sf.samtools.CigarOperator;
import net.sf.samtools.SAMRecord;
import net.sf.samtools.SAMTag;

public class SAMRecordFactory {
	
	private SAMRecord samRecord = null;
	private Cigar cigar = null;
	private List<SAMRecord.SAMTagAndValue> tags = null;
	
	private CigarOperator INSERTION = CigarOperator.INSERTION;
	private CigarOperator DELETION = CigarOperator.DELETION;
	private CigarOperator ALIGNMENT_MATCH = CigarOperator.MATCH_OR_MISMATCH;
	private CigarOperator SOFT_CLIP = CigarOperator.SOFT_CLIP;
	private CigarOperator HARD_CLIP = CigarOperator.HARD_CLIP;
	/**
	 * Total length per CIGAR operator; for 5S20M3I10M this holds M=30, S=5, I=3.
	 */
	private TreeMap<CigarOperator, Integer> overall = new TreeMap<CigarOperator, Integer>();
	/**
	 * Number of elements per operator; for 5S20M3I10M this holds M=2, S=1, I=1.
	 */
	private TreeMap<CigarOperator, Integer> overallTimes = new TreeMap<CigarOperator, Integer>();
	private TreeMap<String, Object> tags_const = new TreeMap<String, Object>();
	private String KEY_MD = SAMTag.MD.name();
	private String KEY_NM = SAMTag.NM.name();
	private String KEY_XM = "XM";
	private String KEY_OC = "OC";
	private String caret = "^";
	private String emptyString = "";
	private boolean leftClip = false;
	private boolean rightClip = false;
	private boolean bothClip = false;
	
	public static void main(String[] args) {
	}
	
	public SAMRecordFactory(SAMRecord samRecord) {
		this.samRecord = samRecord;
		this.cigar = this.samRecord.getCigar();
		this.tags = this.samRecord.getAttributes();
	}
	
	/**
	 * The maps accumulate, so a second call would add the same CIGAR again and double every count.
	 */
	public void parsingSAMRecord() {
		List<CigarElement> ce = cigar.getCigarElements();
		int current = 0;
		int num_cigar_elements = ce.size();
		Iterator<CigarElement> ceIter = ce.iterator();
		while (ceIter.hasNext()) {
			current++;
			CigarElement cigarElement = ceIter.next();
			CigarOperator tmp_op = cigarElement.getOperator();
			int tmp_op_len = cigarElement.getLength();
			if (overall.containsKey(tmp_op)) {
				overall.put(tmp_op, overall.get(tmp_op) + tmp_op_len);
				overallTimes.put(tmp_op, overallTimes.get(tmp_op) + 1);
			}
			else {
				overall.put(tmp_op, tmp_op_len);
				overallTimes.put(tmp_op, 1);
			}
			// A clip as the first element sets the left flag and as the last sets the right; a
			// one-element clip CIGAR sets both.
			if (tmp_op.equals(SOFT_CLIP) || tmp_op.equals(HARD_CLIP)) {
				if (current == 1) this.leftClip = true;
			}
			if (tmp_op.equals(SOFT_CLIP) || tmp_op.equals(HARD_CLIP)) {
				if (current == num_cigar_elements) this.rightClip = true;
			}
			if (this.leftClip) {
				if (this.rightClip) {
					this.bothClip = true;
				}
			}
		}
		for (SAMRecord.SAMTagAndValue tav: tags) {
			String key = tav.tag;
			Object value = tav.value;
			// A repeated tag name prints the record and ends the whole process with status 1.
			if (!tags_const.containsKey(key))
				tags_const.put(key, value);
			else {
				System.out.println("There are duplicated tags for this alignment.");
				System.out.println("Alignment: " + samRecord.getSAMString());
				System.exit(1);
			}
		}
	}
	public TreeMap<CigarOperator, Integer> getOverallCount() {
		return this.overall;
	}

	public int getNM() {
		if (tags_const.containsKey(KEY_NM))
			return (Integer) tags_const.get(KEY_NM);
		else
			return -1;
	}
	
	public String getMD() {
		if (tags_const.containsKey(KEY_MD))
			return (String) tags_const.get(KEY_MD);
		else
			return null;
	}
	
	/**
	 * Counts insertion and deletion elements, not bases: 2I5M3D gives 2.
	 */
	public int getNumIndelTimes() {
		int num = 0;
		if (overallTimes.containsKey(this.INSERTION))
			num += overallTimes.get(this.INSERTION);
		if (overallTimes.containsKey(this.DELETION))
			num += overallTimes.get(this.DELETION);
		return num;
	}
	
	public int getNumInsertion() {
		int num = 0;
		if (overall.containsKey(this.INSERTION))
			num += overall.get(INSERTION);
		return num;
	}
	
	public int getNumDeletion() {
		int num = 0;
		if (overall.containsKey(this.DELETION))
			num += overall.get(DELETION);
		return num;
	}
	
	/**
	 * Sums clipped bases, whereas getNumClippingTimes below counts clip elements.
	 */
	public int getNumClippings() {
		int num = 0;
		if (overall.containsKey(this.SOFT_CLIP))
			num += overall.get(SOFT_CLIP);
		if (overall.containsKey(this.HARD_CLIP))
			num += overall.get(HARD_CLIP);
		return num;
	}
	
	public int getNumClippingTimes() {
		int num = 0;
		if (overallTimes.containsKey(this.SOFT_CLIP))
			num += overallTimes.get(SOFT_CLIP);
		if (overallTimes.containsKey(this.HARD_CLIP))
			num += overallTimes.get(HARD_CLIP);
		return num;
	}
	
	/**
	 * This number counts the numbers of "M" only. The "M" may consist of mismatches and matches.
	 */
	public int getNumMatchesAndMismatches() {
		int num = 0;
		if (overall.containsKey(this.ALIGNMENT_MATCH))
			num = overall.get(ALIGNMENT_MATCH);
		return num;
	}
		
	public int getMismatchesFromMD() {
		int num = -1;
		if (tags_const.containsKey(KEY_MD)) {
			// letters left after dropping '^' are mismatched or deleted bases
			String mdNoCaret = ((String) tags_const.get(KEY_MD)).replaceAll("\\" + caret, emptyString);
			String mdNoLetters = mdNoCaret.replaceAll("[a-zA-Z]", emptyString);
			// For MD "10A5^AC6", removing the caret leaves three letters; subtracting a CIGAR
			// deletion length of 2 gives 1 mismatch.
			num = mdNoCaret.length() - mdNoLetters.length();
			if (overall.containsKey(DELETION))
				num -= overall.get(DELETION);
		}
		else if (tags_const.containsKey(KEY_OC)) {
			if (tags_const.containsKey(KEY_NM))
				num = getMismatchesFromNM();
			else
				num = 0;
		}
		else 
			num = -1;
		return num;
	}
	
	public int getMismatchesFromXM() {
		int num = -1;
		// The XM value must be stored as an Integer, otherwise the cast throws.
		if (tags_const.containsKey(KEY_XM))
			num = (Integer) tags_const.get(KEY_XM);
		else
			num = -1;
		return num;
	}
	
	/**
	 * NM edit distance minus inserted and deleted bases; NM 4 with CIGAR 20M2I10M gives 2
	 * mismatches.
	 */
	public int getMismatchesFromNM() {
		int num = -1;
		if (tags_const.containsKey(KEY_NM)) {
			num = (Integer) tags_const.get(KEY_NM);
			if (overall.containsKey(INSERTION))
				num -= overall.get(INSERTION);
			if (overall.containsKey(DELETION))
				num -= overall.get(DELETION);
		}
		else 
			num = -1;
		return num;
	}
	
	public boolean ifLeftSCorHC() {
		return this.leftClip;
	}
	
	public boolean ifRightSCorHC() {
		return this.rightClip;
	}
	
	public boolean ifBothSCorHC() {
		return this.bothClip;
	}
	
}
