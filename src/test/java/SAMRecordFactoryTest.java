/*
 * Builds SAMRecords in memory from a CIGAR string and optional tags, runs
 * SAMRecordFactory.parsingSAMRecord on each, and checks the derived values: totals per CIGAR
 * operator, which sides are clipped, and mismatch estimates from the MD, NM and XM tags. The
 * helper calls parsingSAMRecord before any getter is read.
 */
import static org.junit.Assert.assertEquals;

import net.sf.samtools.SAMFileHeader;
import net.sf.samtools.SAMRecord;

import org.junit.Test;

public class SAMRecordFactoryTest {

	private static SAMRecordFactory parsed(String cigar, Object... tagsAndValues) {
		SAMRecord record = new SAMRecord(new SAMFileHeader());
		record.setReadName("r");
		record.setCigarString(cigar);
		// Tags and values alternate in pairs, so an odd-length list throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < tagsAndValues.length; i += 2) {
			record.setAttribute((String) tagsAndValues[i], tagsAndValues[i + 1]);
		}
		SAMRecordFactory factory = new SAMRecordFactory(record);
		factory.parsingSAMRecord();
		return factory;
	}

	@Test
	public void sumsCigarLengthsAndCountsPerOperator() {
		SAMRecordFactory factory = parsed("3H2S10M2I5M1D4M");
		assertEquals("{M=19, I=2, D=1, S=2, H=3}", factory.getOverallCount().toString());
		assertEquals(19, factory.getNumMatchesAndMismatches());
		assertEquals(2, factory.getNumInsertion());
		assertEquals(1, factory.getNumDeletion());
		assertEquals(2, factory.getNumIndelTimes());
		assertEquals(5, factory.getNumClippings());
		assertEquals(2, factory.getNumClippingTimes());
	}

	@Test
	public void marksClippedSides() {
		String[] cigars = { "10M", "3H2S10M", "10M4S", "2S6M2S", "4S" };
		// Hard and soft clips on one side count once, and a CIGAR made only of a clip, such as 4S,
		// counts as clipped on both sides.
		String[] expected = { "false false false", "true false false", "false true false", "true true true",
				"true true true" };
		for (int i = 0; i < cigars.length; i++) {
			SAMRecordFactory factory = parsed(cigars[i]);
			assertEquals(cigars[i], expected[i],
					factory.ifLeftSCorHC() + " " + factory.ifRightSCorHC() + " " + factory.ifBothSCorHC());
		}
	}

	@Test
	public void estimatesMismatchesFromTags() {
		// MD 10A5^AC6 has one mismatched base, since the bases after ^ are deleted; NM 5 less 1
		// inserted and 2 deleted bases gives 2; XM is taken as it is.
		SAMRecordFactory factory = parsed("10M1I5M2D6M", "MD", "10A5^AC6", "NM", 5, "XM", 3);
		assertEquals(1, factory.getMismatchesFromMD());
		assertEquals(2, factory.getMismatchesFromNM());
		assertEquals(3, factory.getMismatchesFromXM());

		// Without MD, an OC tag makes the MD estimate fall back to NM, or 0 with no NM.
		assertEquals(2, parsed("10M1I5M", "OC", "16M", "NM", 3).getMismatchesFromMD());
		assertEquals(0, parsed("16M", "OC", "16M").getMismatchesFromMD());

		// -1 marks the absence of a tag, unlike the 0 that the OC fallback gives without NM.
		SAMRecordFactory none = parsed("16M");
		assertEquals(-1, none.getMismatchesFromMD());
		assertEquals(-1, none.getMismatchesFromNM());
		assertEquals(-1, none.getMismatchesFromXM());
	}
}
