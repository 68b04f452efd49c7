/*
 * A molecule list filled in full by its constructor from a classpath resource, a file or a stream,
 * through an import source that can use an executor. Each record is turned into a Molecule with
 * MOLECULE_EXTRACTOR. Reads and add calls go to the backing ArrayList. remove and set are not
 * overridden, so AbstractList makes them throw UnsupportedOperationException.
 */
package beldetia.jchem.webservice2.util;

import beldetia.jchem.importer.source.ImportSource;
import beldetia.jchem.importer.source.ImportSourceRecord;
import beldetia.jchem.importer.source.MRecordReaderImportSource;
import beldetia.struc.Molecule;

import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.io.Resources;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.AbstractList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class MoleculeList extends AbstractList<Molecule> {
	private final List<Molecule> mols = Lists.newArrayList();

	public MoleculeList(String classPathResource) throws IOException, InterruptedException {
		this(classPathResource, null);
	}
	public MoleculeList(String classPathResource, ExecutorService executor) throws IOException, InterruptedException {
		// Resources.getResource throws IllegalArgumentException for a missing resource; the URL's
		// path is then used as a file path, so the resource must be a plain file on disk.
		this(new File(Resources.getResource(classPathResource).getFile()), executor);
	}
	public MoleculeList(File file) throws IOException, InterruptedException {
		this(file, null);
	}
	public MoleculeList(File file, ExecutorService executor) throws IOException, InterruptedException {
		// Only a lower-case ".zip" suffix is read as an archive; every non-directory entry is
		// loaded in entry order into this one list.
		if (file.getName().endsWith(".zip")) {
			try (ZipFile zip = new ZipFile(file)) {
				for (ZipEntry zipEntry : Collections.list(zip.entries())) {
					if (zipEntry.isDirectory()) {
						continue;
					}
					loadMolecules(zip.getInputStream(zipEntry), executor);
				}
			}
		} else {
			loadMolecules(new FileInputStream(file), executor);
		}
	}
	public MoleculeList(InputStream inputStream) throws IOException, InterruptedException {
		this(inputStream, null);
	}
	public MoleculeList(InputStream inputStream, ExecutorService executor) throws IOException, InterruptedException {
		loadMolecules(inputStream, executor);
	}
	private void loadMolecules(InputStream inputStream, ExecutorService executor) throws IOException, InterruptedException {
		// try-with-resources closes the import source after all records are read, even when
		// reading fails.
		try (ImportSource importSource = new MRecordReaderImportSource(inputStream, executor);) {
			// Uses the Iterator overload below, which appends each molecule to mols as it is read.
			addAll(Iterators.transform(importSource, ImportSourceRecord.MOLECULE_EXTRACTOR));
		}
	}
	@Override
	public Molecule get(int index) {
		return mols.get(index);
	}
	@Override
	public int size() {
		return mols.size();
	}
	@Override
	public boolean addAll(Collection<? extends Molecule> c) {
		return mols.addAll(c);
	}
	/**
	 * This overload does not override a List method; it drains the iterator into mols and returns
	 * nothing.
	 */
	public void addAll(Iterator<? extends Molecule> iterator) {
		while (iterator.hasNext()) {
			mols.add(iterator.next());
		}
	}
	@Override
	public void add(int index, Molecule element) {
		mols.add(index, element);
	}
	@Override
	public boolean add(Molecule e) {
		return mols.add(e);
	}
	@Override
	public boolean addAll(int index, Collection<? extends Molecule> c) {
		return mols.addAll(index, c);
	}

}
