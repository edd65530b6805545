/*
 * Builds EnrollViewModel instances from four providers: face capture, session, punch API and a
 * ContextPhotoCapture camera. create only stores the providers; each get call pulls one value from
 * every provider and passes them to newInstance, which calls the EnrollViewModel constructor
 * directly.
 */
package mx.syrora.checador.ui.enroll;

import dagger.internal.Factory;
import dagger.internal.Provider;

import mx.syrora.checador.data.camera.ContextPhotoCapture;
import mx.syrora.checador.domain.port.FaceCapturePort;
import mx.syrora.checador.domain.port.PunchApiPort;
import mx.syrora.checador.domain.port.SessionPort;

public final class EnrollViewModel_Factory implements Factory<EnrollViewModel> {
  private final Provider<FaceCapturePort> faceCaptureProvider;

  private final Provider<SessionPort> sessionProvider;

  private final Provider<PunchApiPort> apiProvider;

  /**
   * Unlike the other three providers, this one yields a concrete class from the data layer rather
   * than a domain port.
   */
  private final Provider<ContextPhotoCapture> cameraProvider;

  public EnrollViewModel_Factory(Provider<FaceCapturePort> faceCaptureProvider,
      Provider<SessionPort> sessionProvider, Provider<PunchApiPort> apiProvider,
      Provider<ContextPhotoCapture> cameraProvider) {
    this.faceCaptureProvider = faceCaptureProvider;
    this.sessionProvider = sessionProvider;
    this.apiProvider = apiProvider;
    this.cameraProvider = cameraProvider;
  }

  @Override
  public EnrollViewModel get() {
    // Providers are read in constructor order: face capture, session, API, camera. Because the
    // four types differ, reordering them would fail to compile instead of passing the wrong
    // dependency.
    return newInstance(faceCaptureProvider.get(), sessionProvider.get(), apiProvider.get(), cameraProvider.get());
  }

  public static EnrollViewModel_Factory create(Provider<FaceCapturePort> faceCaptureProvider,
      Provider<SessionPort> sessionProvider, Provider<PunchApiPort> apiProvider,
      Provider<ContextPhotoCapture> cameraProvider) {
    return new EnrollViewModel_Factory(faceCaptureProvider, sessionProvider, apiProvider, cameraProvider);
  }

  public static EnrollViewModel newInstance(FaceCapturePort faceCapture, SessionPort session,
      PunchApiPort api, ContextPhotoCapture camera) {
    return new EnrollViewModel(faceCapture, session, api, camera);
  }
}
