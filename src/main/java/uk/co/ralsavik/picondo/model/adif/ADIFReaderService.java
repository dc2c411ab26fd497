/*
 * Declares the two entry points for turning ADIF data into QSO entities, from a file or from text
 * already in memory; ADIFReader implements both.
 */
package uk.co.ralsavik.picondo.model.adif;

import java.io.File;
import java.io.IOException;
import java.util.List;

import uk.co.ralsavik.picondo.model.entity.QSO;

public interface ADIFReaderService {
    List<QSO> readFile(File file) throws IOException, ADIFReader.ADIFParseException;

    List<QSO> readContent(String content) throws ADIFReader.ADIFParseException;
}
