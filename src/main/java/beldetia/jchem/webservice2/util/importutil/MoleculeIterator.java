/*
 * Reads structures one by one from a classpath resource, file, stream or existing
 * ChMoleculeIterator. Each one is yielded as a MoleculeRecord holding the structure exported in
 * the "mrv" binary format plus its additional data. Every constructor funnels into the one that
 * wraps a ChMoleculeIterator, and the executor is null when not given.
 */
package beldetia.jchem.webservice2.util.importutil;

import beldetia.jchem.importer.source.ChMoleculeIterator;
import beldetia.jchem.ws2base.dto.ChMolecule;

import com.google.common.collect.AbstractIterator;
import com.google.common.io.Resources;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;

/**
 * Iterates BeldeTia molecules as molecule records.
 */
public class MoleculeIterator extends AbstractIterator<MoleculeRecord>
{
    private final ChMoleculeIterator chMoleculeIterator;

    public MoleculeIterator(String classPathResource) throws IOException, InterruptedException
    {
        this(classPathResource, null);
    }

    public MoleculeIterator(String classPathResource, ExecutorService executor) throws IOException, InterruptedException
    {
        // Guava's Resources.getResource throws IllegalArgumentException when the resource is not
        // found.
        this(Resources.getResource(classPathResource).openStream(), executor);
    }

    public MoleculeIterator(File file) throws IOException, InterruptedException
    {
        this(file, null);
    }

    public MoleculeIterator(File file, ExecutorService executor) throws IOException, InterruptedException
    {
        this(new FileInputStream(file), executor);
    }

    public MoleculeIterator(InputStream inputStream) throws IOException, InterruptedException
    {
        this(inputStream, null);
    }

    public MoleculeIterator(InputStream inputStream, ExecutorService executor) throws IOException, InterruptedException
    {
        this(new ChMoleculeIterator(inputStream, executor));
    }

    public MoleculeIterator(ChMoleculeIterator chMoleculeIterator) throws IOException
    {
        this.chMoleculeIterator = chMoleculeIterator;
    }

    @Override
    protected MoleculeRecord computeNext()
    {
        // endOfData marks the iterator exhausted, after which computeNext is not called again.
        if (!chMoleculeIterator.hasNext())
            return endOfData();

        try
        {
            ChMolecule molecule = chMoleculeIterator.next();
            
            // ImmutableMap.copyOf inside MoleculeRecord rejects null keys or values, so such
            // additional data ends in the catch below.
            MoleculeRecord molRecord = new MoleculeRecord(
                    molecule.exportToBinaryFormat("mrv"),
                    molecule.getAdditionalData());
            
            return molRecord;
        }
        catch (Exception e)
        {
            // computeNext cannot throw checked exceptions, so any failure is rethrown unchecked
            // with its cause kept.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
