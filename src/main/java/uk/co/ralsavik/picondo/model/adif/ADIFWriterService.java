/*
 * Contract for exporting QSO records as ADIF, either to a file or as a returned string.
 */
package uk.co.ralsavik.picondo.model.adif;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

import uk.co.ralsavik.picondo.model.entity.QSO;

public interface ADIFWriterService {
    
    public void writeFile(Collection<QSO> qsos, File file) throws IOException;
    
    public String writeToString(Collection<QSO> qsos);
}
