/*
 * Pairs an export result Bundle with the ExportParams that produced it, inside ExportRunnable.
 */
package com.pritavex.sdk.framework;

import android.os.Bundle;

final class ExportResultHolder{
  final Bundle exportResult;
  final ExportParams exportParams;

  ExportResultHolder(Bundle result, ExportParams parameterHolder){
    this.exportResult = result;
    this.exportParams = parameterHolder;
  }
}
