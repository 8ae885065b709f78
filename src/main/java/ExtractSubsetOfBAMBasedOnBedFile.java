/*
 * Reads a tab-separated region file into per-chromosome maps of start to end, then streams a BAM
 * file and copies into a new BAM each mapped primary alignment that overlaps a region, has no
 * clipping or indels, and whose mismatch count is within a threshold. Each alignment is judged
 * only against the first overlapping region in start order, using a SAMRecordFactory that is
 * parsed before its getters are read. Summary counts are printed at the end.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

import net.sf.samtools.BAMFileWriter;
import net.sf.samtools.SAMFileReader;
import net.sf.samtools.SAMRecord;
import net.sf.samtools.SAMRecordIterator;

/**
 * Goal: Extract a subset of BAM based on MACS peaks
 * Input: 
 * 	1) A bam file
 * 	2) A bed file
 * Output:
 * 	A subset of bam file
 * 
 * Processes:
 * 	1) read in peaks into memory
 * 	2) read in bam file, and filter records that do not overlap with peaks at all, and then write to the new bam
 */

public class ExtractSubsetOfBAMBasedOnBedFile {
	
	public static void main(String[] args) {
		try {
			System.out.println("ExtractSubsetOfBAMBasedOnBedFile starts.");
			//parameters
			String emptyString = "";
			String tab = "\t";
			String slash = "/";
			int regionFileNumTabs = 3;
			int indexOfChrName = 0;
			int indexOfStart = 1;
			int indexOfEnd = 2;
			// Exactly five arguments are required; any other count prints the usage line and exits
			// with status 1.
			if (args.length != 5) {
				System.out.println("Usage: ExtractNumberOfReadsBasedOnBamAndMACSBedFiles path/of/bam path/of/region bam-file region-file thresh_mismatch");
				System.exit(1);
			}
			
			//input
			String pathOfBam = args[0];
			// One trailing slash is dropped so that joining with "/" gives "data/x.bam" rather
			// than "data//x.bam"; only a single slash is removed.
			if (pathOfBam.endsWith(slash)) {
				pathOfBam = pathOfBam.substring(0, pathOfBam.length() - 1);
			}
			String pathOfPeak = args[1];
			if (pathOfPeak.endsWith(slash)) {
				pathOfPeak = pathOfPeak.substring(0, pathOfPeak.length() - 1);
			}
			String nameOfBam = args[2];
			nameOfBam = pathOfBam + slash + nameOfBam;
			String nameOfPeak = args[3];
			nameOfPeak = pathOfPeak + slash + nameOfPeak;
			// A non-numeric threshold throws NumberFormatException, which the outer catch turns
			// into exit status 1.
			int mismatchesThreshold = Integer.valueOf(args[4]);
			
			//output
			String pathOfBamOut = nameOfBam + ".L1HsOnly.bam";
			
			//file system
			File bamfile = new File(nameOfBam);
			File peakfile = new File(nameOfPeak);
			File bamfileOut = new File(pathOfBamOut);
			
			//read region file
			System.out.println("Reading region file ...");
			// Chromosome name maps to region start and then to region end; keys sort ascending by
			// start, which lets the scan below stop early.
			TreeMap<String, TreeMap<Integer, Integer>> TreeMapPeaks = new TreeMap<String, TreeMap<Integer, Integer>>();
			TreeMap<Integer, Integer> list;
			String line;
			String[] words;
			String chrName;
			int chrStart;
			int chrEnd;
			
			BufferedReader br = new BufferedReader(new FileReader(peakfile));
			line = br.readLine();
			while (line != null) {
				line = line.trim();
				// Blank lines are skipped, columns after the third are ignored, and a non-numeric
				// start or end throws and aborts the run.
				if (!line.equals(emptyString)) {
					words = line.split(tab);
					chrName = words[indexOfChrName];
					chrStart = Integer.valueOf(words[indexOfStart]);
					chrEnd = Integer.valueOf(words[indexOfEnd]);
					// Two regions with the same start on one chromosome keep only the later end.
					if (TreeMapPeaks.containsKey(chrName)) {
						list = TreeMapPeaks.get(chrName);
						list.put(chrStart, chrEnd);
						TreeMapPeaks.put(chrName, list);
					}
					else {
						list = new TreeMap<Integer, Integer>();
						list.put(chrStart, chrEnd);
						TreeMapPeaks.put(chrName, list);
					}
				}
				line = br.readLine();
				
			}
			br.close();
			
			//read bam
			System.out.println("Reading bam file ...");
			
			SAMRecord samRecord;
			
			int totalRecords;
			int totalPrimarySAMRecords;
			int totalMappedPrimarySAMRecords;
			int totalPrimaryL1HsSAMRecordsMappedToMotif;
			
			totalRecords = 0;
			totalPrimarySAMRecords = 0;
			totalMappedPrimarySAMRecords = 0;
			totalPrimaryL1HsSAMRecordsMappedToMotif = 0;
			
			int tmp_mismatches, tmp_mismatches_from_NM, tmp_mismatches_from_MD, tmp_mismatches_from_XM;
			String refName;
			int recordAlnStart, recordAlnEnd;
			Set<Integer> keySets;
			int peakStart;
			TreeMap<Integer, Integer> tmpPeakMap;
			int peakEnd;
			Iterator<Integer> iter;
			
			SAMFileReader reader = new SAMFileReader(bamfile);
			// SILENT validation lets records with format problems be read rather than aborting the
			// scan.
			reader.setValidationStringency(SAMFileReader.ValidationStringency.SILENT);
			BAMFileWriter writer = new BAMFileWriter(bamfileOut);
			// The output reuses the input header unchanged.
			writer.setHeader(reader.getFileHeader());
			SAMRecordIterator iterator = reader.iterator();
			while (iterator.hasNext()) {
				totalRecords++;
				samRecord = iterator.next();
				// Unmapped records add to the primary total but are never written.
				if (samRecord.getReadUnmappedFlag()) {
					totalPrimarySAMRecords++;
					continue;
				}
				// Secondary alignments are neither counted nor written.
				if (samRecord.getNotPrimaryAlignmentFlag()) {
					continue;
				}
				totalPrimarySAMRecords++;
				totalMappedPrimarySAMRecords++;
				refName = samRecord.getReferenceName();
				
				recordAlnStart = samRecord.getAlignmentStart();
				recordAlnEnd = samRecord.getAlignmentEnd();
				if (TreeMapPeaks.containsKey(refName)) {
					tmpPeakMap = TreeMapPeaks.get(refName);
					keySets = tmpPeakMap.keySet();

					iter = keySets.iterator();
					while (iter.hasNext()) {
						peakStart = iter.next();
						// Starts ascend, so once a region starts past the alignment end no later
						// one can overlap; ends are inclusive, so region 100..200 and alignment
						// 200..250 overlap.
						if (peakStart > recordAlnEnd) break;
						peakEnd = tmpPeakMap.get(peakStart);
						//get included peaks based on coordinates
						if (peakEnd < recordAlnStart) continue;
						// The factory is built only once an overlap is found, and parsing must
						// precede the getters because they read maps it fills.
						SAMRecordFactory samFactory = new SAMRecordFactory(samRecord);
						samFactory.parsingSAMRecord();
						// Every exit from here ends the loop, so only the first overlapping region
						// decides; clipped or indel-containing alignments are dropped.
						if (samFactory.getNumClippingTimes() != 0) break;
						if (samFactory.getNumIndelTimes() != 0) break;
						// The mismatch count is the largest of the XM, NM-derived and MD-derived
						// values, each -1 when missing; e.g. XM 1, NM 2, MD -1 gives 2, and all
						// missing gives 0.
						tmp_mismatches = 0; 
						tmp_mismatches_from_XM = samFactory.getMismatchesFromXM();
						if (tmp_mismatches_from_XM != -1) tmp_mismatches = tmp_mismatches_from_XM;
						tmp_mismatches_from_NM = samFactory.getMismatchesFromNM();
						if (tmp_mismatches_from_NM != -1) {
							if (tmp_mismatches < tmp_mismatches_from_NM)
								tmp_mismatches = tmp_mismatches_from_NM;
						}
						tmp_mismatches_from_MD = samFactory.getMismatchesFromMD();
						if (tmp_mismatches_from_MD != -1) {
							if (tmp_mismatches < tmp_mismatches_from_MD)
								tmp_mismatches = tmp_mismatches_from_MD;
						}
						// The threshold is inclusive: a count equal to it is kept.
						if (tmp_mismatches > mismatchesThreshold) break;
						totalPrimaryL1HsSAMRecordsMappedToMotif++;
						writer.addAlignment(samRecord);
						// This break writes each alignment at most once even when several regions
						// overlap it.
						break;
					}
				}
			}
			reader.close(); 
			writer.close();
			// Prints file name, total records, primary records including unmapped, mapped
			// primaries, written records and the written percentage, e.g. 50 of 200 gives 25.0;
			// zero mapped primaries gives NaN.
			System.out.println(bamfile.getName() + "\t" + totalRecords + "\t" + totalPrimarySAMRecords + "\t" + totalMappedPrimarySAMRecords + "\t" + totalPrimaryL1HsSAMRecordsMappedToMotif + "\t" + (double)totalPrimaryL1HsSAMRecordsMappedToMotif / totalMappedPrimarySAMRecords * 100);

			
			System.out.println("ExtractSubsetOfBAMBasedOnBedFile ends.");
		} catch (Exception e) {
			// Any failure prints the stack trace and exits with status 1.
			e.printStackTrace();
			System.exit(1);
		}	
	}
	
}
