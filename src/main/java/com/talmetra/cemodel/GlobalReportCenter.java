package com.talmetra.cemodel;

import com.esri.prt.clients.ce.DerivationContext;
import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.ReportRow;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class GlobalReportCenter {

  @SuppressWarnings("unchecked")
  public static Map<String, ReportRow> computeRowSummaries(IDerivable[] inputs) {
    // get the resolved objects with derivations
    Map<String, ReportRow> map = new TreeMap<String, ReportRow>();

    List<DerivationContext> derivations = new ArrayList<DerivationContext>(inputs.length);
    for (IDerivable obj : inputs) {
      if (!obj.isDisposed()) {
        DerivationContext der = obj.getDerivationContext();
        if (der != null) {
          derivations.add(der);
        }
      }
    }

    boolean computeSDV = derivations.size() > 1;
    for (DerivationContext der : derivations) {
      // add the reports to the map
      if (der.getReports() != null) {
        for (ReportRow row : (Collection<ReportRow>) (Collection<?>) der.getReports()) {
          // add parent if not in map yet
          ReportRow parent = null;
          ReportRow summary = null;
          int n = row.getKey().indexOf('.');
          if (n > 0) {
            String parentKey = row.getKey().substring(0, n);
            String key = ReportRow.compareKey(parentKey);
            parent = map.get(key);
            if (parent == null) {
              parent = new ReportRow(parentKey);
              parent.setSummary(parent, computeSDV);
              map.put(key, parent);
            }
          }
          // add row to map
          String key = row.getCompareKey();
          summary = map.get(key);
          if (summary == null) {
            summary = new ReportRow(row.getKey()); // do not set parent, otherwise summary rows in rows will have the
                                                   // summary row
            map.put(summary.getCompareKey(), summary);
          }

          summary.add(row, computeSDV);

          // hack to set summary for parent report
          if (parent != null) {
            summary.setSummary(parent, computeSDV);
            parent.add(row, computeSDV);
          }
        }
      }
    }
    return map;
  }

}
