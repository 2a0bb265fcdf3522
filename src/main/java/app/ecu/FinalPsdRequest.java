/*
 * Final spectrum-injection step as a length-prefixed CalibrationOperation. modifyInput casts the
 * input to PsdRequest, records it in the inherited request field and returns it unchanged;
 * storeRequest does the same for a request that is already typed.
 */
package app.ecu;

import app.scan.op.CalibrationOperation;
import app.scan.op.PsdOperation.PsdRequest;
import app.scan.op.Request;
import app.scanner.protocol.Protocol.OperationId;
import app.scanner.protocol.ResponseRouter;

final class FinalPsdRequest extends CalibrationOperation {

  {
    lengthPrefixed = true;
  }

  public FinalPsdRequest(ResponseRouter serviceHandler,
      OperationId operationId) {
    super(serviceHandler, operationId);
  }

  protected final PsdRequest storeRequest(PsdRequest request) {
    this.request = request;
    return request;
  }

  @Override
  protected final Request modifyInput(Request request) {
    PsdRequest inputRequest = (PsdRequest) request;
    this.request = inputRequest;
    return inputRequest;
  }
}
