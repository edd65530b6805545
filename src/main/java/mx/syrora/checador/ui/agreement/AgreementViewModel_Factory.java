/*
 * Builds AgreementViewModel instances from two providers, one for AgreementPort and one for
 * DevicePort. create is called once with the providers and only stores them; each later get call
 * pulls a value from both providers and hands them to newInstance, which calls the constructor
 * directly and can also be used without providers.
 */
package mx.syrora.checador.ui.agreement;

import dagger.internal.Factory;
import dagger.internal.Provider;

import mx.syrora.checador.domain.port.AgreementPort;
import mx.syrora.checador.domain.port.DevicePort;

public final class AgreementViewModel_Factory implements Factory<AgreementViewModel> {
  private final Provider<AgreementPort> agreementsProvider;

  private final Provider<DevicePort> deviceProvider;

  public AgreementViewModel_Factory(Provider<AgreementPort> agreementsProvider,
      Provider<DevicePort> deviceProvider) {
    this.agreementsProvider = agreementsProvider;
    this.deviceProvider = deviceProvider;
  }

  @Override
  public AgreementViewModel get() {
    // Arguments go in the AgreementViewModel constructor's order: agreements first, then device.
    return newInstance(agreementsProvider.get(), deviceProvider.get());
  }

  public static AgreementViewModel_Factory create(Provider<AgreementPort> agreementsProvider,
      Provider<DevicePort> deviceProvider) {
    return new AgreementViewModel_Factory(agreementsProvider, deviceProvider);
  }

  public static AgreementViewModel newInstance(AgreementPort agreements, DevicePort device) {
    return new AgreementViewModel(agreements, device);
  }
}
