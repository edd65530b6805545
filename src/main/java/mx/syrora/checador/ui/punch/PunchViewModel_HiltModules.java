package mx.syrora.checador.ui.punch;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class PunchViewModel_HiltModules {
  private PunchViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Enters PunchViewModel into the ViewModel map under its class key.
     */
    @Binds
    @IntoMap
    @LazyClassKey(PunchViewModel.class)
    public abstract ViewModel binds(PunchViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * Adds true under the same class key in a boolean map, so both keys must stay identical.
     */
    @Provides
    @IntoMap
    @LazyClassKey(PunchViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
