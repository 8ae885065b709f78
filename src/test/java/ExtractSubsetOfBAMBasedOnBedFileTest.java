/*
 * Runs the BED-based extraction end to end on a small SAM file written to a temporary folder, then
 * reads back the BAM it writes and checks which reads are kept and the summary line printed to
 * standard output. The reads cover region edges, a chromosome with no region, soft clipping, an
 * insertion, secondary and unmapped flags, and mismatch tags at and above the threshold of 2 given
 * as the last argument.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.sf.samtools.SAMFileReader;
import net.sf.samtools.SAMRecord;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExtractSubsetOfBAMBasedOnBedFileTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static String read(String name, int flag, String chr, int pos, String cigar, String tags) {
		String seq = "ACGTACGTAC";
		// Builds one tab-separated SAM line with MAPQ 60, no mate, a fixed 10-base sequence and
		// all-I qualities of the same length; any tags must start with a tab.
		return name + "\t" + flag + "\t" + chr + "\t" + pos + "\t60\t" + cigar + "\t*\t0\t0\t" + seq + "\t"
				+ seq.replaceAll(".", "I") + tags + "\n";
	}

	@Test
	public void keepsOverlappingUnclippedReadsWithinMismatchThreshold() throws Exception {
		File dir = folder.getRoot();
		String sam = "@HD\tVN:1.4\tSO:unsorted\n@SQ\tSN:chr1\tLN:10000\n@SQ\tSN:chr2\tLN:10000\n@SQ\tSN:chr3\tLN:10000\n"
				+ read("atThreshold", 0, "chr1", 150, "10M", "\tNM:i:2\tMD:Z:3A3C2")
				+ read("aboveThreshold", 0, "chr1", 150, "10M", "\tXM:i:3")
				+ read("endsAtRegionStart", 0, "chr1", 91, "10M", "")
				+ read("beforeRegions", 0, "chr1", 90, "10M", "")
				+ read("afterRegions", 0, "chr1", 601, "10M", "")
				+ read("secondRegion", 16, "chr1", 595, "10M", "")
				+ read("noRegionOnChr", 0, "chr3", 150, "10M", "")
				+ read("clipped", 0, "chr1", 150, "2S8M", "")
				+ read("indel", 0, "chr1", 150, "5M1I4M", "")
				+ read("secondary", 256, "chr1", 150, "10M", "")
				+ read("unmapped", 4, "*", 0, "*", "");
		Files.write(new File(dir, "in.sam").toPath(), sam.getBytes());
		// The BED holds a blank line and a fourth column, so the run must accept both; chr2 has a
		// region but no reads.
		Files.write(new File(dir, "regions.bed").toPath(), "chr1\t100\t200\n\nchr1\t500\t600\textra\nchr2\t100\t200\n".getBytes());

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// The summary is only printed, so stdout is captured, and it is restored in finally so a
		// failed run does not leave later output going into the buffer.
		System.setOut(new PrintStream(out, true));
		try {
			ExtractSubsetOfBAMBasedOnBedFile.main(new String[] { dir + "/", dir.getPath(), "in.sam", "regions.bed", "2" });
		} finally {
			System.setOut(stdout);
		}

		List<String> kept = new ArrayList<String>();
		SAMFileReader reader = new SAMFileReader(new File(dir, "in.sam.L1HsOnly.bam"));
		for (SAMRecord record : reader) {
			kept.add(record.getReadName());
		}
		reader.close();
		// endsAtRegionStart at 91 with 10M spans 91 to 100 and touches the region starting at 100,
		// while beforeRegions ends at 99; afterRegions starts at 601, past 600.
		assertEquals("[atThreshold, endsAtRegionStart, secondRegion]", kept.toString());
		// The three kept reads out of the 9 in the fourth count give 3/9 = 33.33 percent.
		assertEquals("in.sam\t11\t10\t9\t3\t33.33333333333333", out.toString().split("\n")[3]);
	}
}
